import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * The main loop is executed here.  The only time this thread will terminate on it's own is when
 * it has reached a definite roadblock state where it is essential for human inspection.
 *
 */
public final class TsrDataImporter extends Thread
{
   private String host;
   private int    csvType;
   private StringBuffer content = new StringBuffer(0);
   private Connection connection = null;
   private String  driverClass = null;
   private String  databaseUrl = null;
   private String  databaseUsername = null;
   private String  databasePassword = null;
   private String  databaseTable = null;
   private String[] fields;

   /**
    * Constructor.
    */
   public TsrDataImporter( String host, int csvType )
   {
      // Both branches must set all five database values; a key missing from the properties file
      // leaves its field null, and a null databaseUrl makes the parse routines throw.
      if ( JTsrServer.useBuiltInConfig == true )
      {
         driverClass   = "org.apache.derby.jdbc.ClientDriver";
         databaseUrl   = "jdbc:derby://localhost/TSRDB";
         databaseUsername = "tsr";
         databasePassword = "PASSWORD_PLACEHOLDER";
         databaseTable = "TSRDATA";
      }
      else
      {
         // Load the configuration options from the properties file...
         Properties config = new Properties();
         try
         {
            FileInputStream configFile = new FileInputStream( "tsrserver.properties" );
            config.load( configFile );
            configFile.close();
            driverClass   = config.getProperty("databaseDriver");
            databaseUrl   = config.getProperty("databaseUrl");
            databaseUsername = config.getProperty("databaseUsername");
            databasePassword = config.getProperty("databasePassword");
            databaseTable = config.getProperty("databaseTable");
         }
         catch ( Exception ex )
         {
            System.out.println("***** ERROR: Invalid properties file *****");
            ex.printStackTrace();
            // Without a usable configuration no thread can do useful work, so the whole process
            // stops.
            System.exit(-1);
         }
      }

      this.host    = host;
      this.csvType = csvType;

      // Non-daemon, so the JVM keeps running for as long as any importer loop runs. The thread
      // starts from the constructor, so every field must be set before start() is called.
      setDaemon(false);
      start();
   }

   /**
    * The main loop happens here.
    */
   public final void run()
   {
      int retries;
      boolean downloadCsv;
      boolean forever = true;

      while ( forever )
      {
         downloadCsv = false;
         retries = 0;

         try
         {
            /*
             * It doesn't make sense to load the driver class and get a database connection each time we're in a
             * loop so we only do it once.
             */
            Class.forName( driverClass );
            // A new connection is opened on each pass of the outer loop and closed at its end; if
            // an exception is thrown first, close() is skipped.
            connection = DriverManager.getConnection( databaseUrl, databaseUsername, databasePassword );

            while ( true )
            {
               int importCount = 0;

               // The inner loop ends on a failed download, a successful parse or after 5 failed
               // parses, each followed by a 5-minute wait (300000 ms).
               if ( retries < 5 )
               {
                  /*
                   * Reset the content buffer to an empty array so we can receive a new CSV download
                   */
                  content.delete( 0, content.length() );

                  /*
                   * Attempt to download and store the CSV data into the content StringBuffer
                   */
                  downloadCsv = downloadCsv();

                  /*
                   * Once we have the data and the database connection, parse the data and attempt inserts.
                   */
                  if ( downloadCsv )
                  {
                     // Mount History downloads
                     if ( ( csvType == 0 ) ||
                           ( csvType == 2 ) ||
                           ( csvType == 4 ) )
                     {
                        importCount = parseMountHistory( retries + 1 );
                        if ( importCount < 0 )
                        {
                           // A failed parse waits 5 minutes before downloading again; 5 failures
                           // therefore span about 25 minutes before the 35-minute pause below.
                           sleep(300000 );
                           retries++;
                        }
                        else
                        {
                           System.out.println("Inserted " + importCount + " new Mount History entries from " + host + " on " + new Date().toString());
                           break;
                        }
                     }
                     // Library Performance downloads
                     else if ( ( csvType == 1 ) ||
                              ( csvType == 3 ) ||
                              ( csvType == 5 ) )
                     {
                        importCount = parseLibraryPerformance( retries + 1 );
                        if ( importCount < 0 )
                        {
                           sleep(300000);
                           retries++;
                        }
                        else
                        {
                           System.out.println("Inserted " + importCount + " new Library Performance entries from " + host + " on " + new Date().toString());
                           break;
                        }
                     }
                     else
                     {
                        System.out.println("***** ERROR: Invalid download CSV file *****");
                     }
                  }
                  else
                  {
                     // Nothing was downloaded; leave the loop so the 1-minute wait below runs.
                     break;
                  }
               }
               else
               {
                  System.out.println("***** ERROR: Too many retries from parse routine for library: " + host + ".  Will retry in 35 minutes");
                  break;
               }
            }
            connection.close();
         }
         catch ( Exception ex )
         {
            System.out.println("***** ERROR: " + ex.getMessage() );
         }

         // This test uses the count left by the inner loop; any exception from the connection or a
         // sleep skips straight here with the count reached so far.
         if ( retries == 5 )
         {
            /*
             * After 5 attempts to resolve database issues, wait 35 minutes and try again
             */
            try
            {
               // 2100000 ms is 35 minutes.
               sleep(2100000);
            }
            catch ( InterruptedException ex ) {}
         }
         else if ( ( csvType == 0 ) ||
                 ( csvType == 2 ) ||
                 ( csvType == 4 ) )
         {
            try
            {
               if ( downloadCsv )
               {
                  /* 
                   * If we successfully downloaded the CSV from the TSR, wait 10 minutes and try again...
                   */                  
                  sleep(600000 );
               }
               else
               {
                  /*
                   * If we didn't manage to download from the TSR, wait 1 minute and attempt again
                   */
                  sleep(60000);
               }
            }
            catch ( InterruptedException ex ) {}
         }
         else if ( ( csvType == 1 ) ||
                 ( csvType == 3 ) ||
                 ( csvType == 5 ) )
         {
            try
            {
               if ( downloadCsv )
               {
                  /* 
                   * If we successfully downloaded the CSV from the TSR, wait 60 minutes and try again...
                   */                  
                  sleep(3600000 );
               }
               else
               {
                  /*
                   * If we didn't manage to download from the TSR, wait 1 minute and attempt again
                   */
                  sleep(60000);
               }
            }
            catch ( InterruptedException ex ) {}
         }

         else
         {
            System.out.println("***** ERROR: Invalid CSV File.  Will try again in one minute*****");

            /*
             * This should be impossible so I doubt I need to say more.
             */
            try
            {
               sleep(60000);
            }
            catch ( InterruptedException ex ) {}
         }
      }
   }

   /**
    * This function is responsible for downloading CSV data from a TSR
    */
   private boolean downloadCsv()
   {
      // The content buffer must be emptied by the caller first; bytes are appended to whatever it
      // already holds.
      URL url                      = null;
      URLConnection  inputConn     = null;
      InputStream    inputStream   = null;
      boolean        success       = false;

      try
      {
         String urlString;

         /*
          * Build the URL string we'll use as an IO Connection to the TSR
          */
         if ( csvType == 0 ) // Mount History
         {
            urlString = "http://" + host + "/FS/LIBLG_01_CS.bin";
         }
         else if ( csvType == 1 ) // Library Performance
         {
            urlString = "http://" + host + "/FS/LIBLG_01_LP.bin";
         }
         else if ( csvType == 2 ) // Mount History
         {
            urlString = "http://" + host + "/web/FS/LIBLG_01_CS.bin";
         }
         else if ( csvType == 3 ) // Library Performance
         {
            urlString = "http://" + host + "/web/FS/LIBLG_01_LP.bin";
         }
         else if ( csvType == 4 ) // Mount History
         {
            urlString = "http://" + host + "/download_mount_history.htm";
         }
         else if ( csvType == 5 ) // Library Performance
         {
            urlString = "http://" + host + "/download_library_stats.htm";            
         }
         else
         {
            System.out.println("***** ERROR: Invalid CSV file *****");
            return false;
         }

         url         = new URL( urlString );
         inputConn   = url.openConnection();
         inputStream = inputConn.getInputStream();

         /*
          * Read downloaded CSV data from the input stream and store it into the content buffer
          */
         int c;
         // Each byte is turned into a char by itself, so only single-byte text comes through
         // unchanged; reading a byte at a time is unbuffered.
         while ( ( c = inputStream.read() ) != -1 )
         {
            if ( c != 0 )
            {
               /*
                * Skip NULL bytes so they don't end up in the content buffer.
                */
               content.append( (char) c );
            }
         }
      }
      catch ( Exception ex )
      {
         /*
          * The TSR could not be reached or read; report it and carry on.
          */
         System.out.println("***** ERROR: " + ex.getMessage() + " *****" );
      }
      finally
      {
         try
         {
            /*
             * Make sure to close the stream.  The download counts as successful
             * whenever a stream was opened.
             */
            if ( inputStream != null )
            {
               inputStream.close();
               // Success means a stream was opened and closed, even if reading stopped partway
               // through on an error, so a partial download is still parsed.
               success = true;
            }
         }
         catch ( IOException ex )
         {
            System.out.println("***** ERROR: " + ex.getMessage() );
         }
      }

      return success;
   }

   private int parseMountHistory( int attempt )
   {
      String[] lines;
      int linesParsed = 0;

      try
      {
         // The first five lines are header text; a download with five lines or fewer imports
         // nothing and returns 0.
         lines     = content.toString().split("\n");

         /*
          * Skip the first five lines.
          */
         for ( int i = 5; i < lines.length; i++ )
         {
            if ( lines[i].length() > 0 )
            {
               // String.split drops trailing empty strings, so a line ending in "," would lose its
               // last field; the trailing space keeps that field, and trim below empties it again
               // so it is stored as null.
               lines[i] += " "; // Required since split doesn't get the last regex index...
               /*
                * Split the line into its comma-separated fields
                */
               fields = lines[i].split(",");

               String insertQuery;
               String duplicateQuery = null;
               List<Object> duplicateParams = new ArrayList<Object>();
               List<Object> insertParams = new ArrayList<Object>();

               duplicateParams.add( host );
               // indexOf must be greater than 0, not merely non-negative, so the vendor name has
               // to appear after the "jdbc:" prefix; any other URL exits the process.
               if ( ( databaseUrl.indexOf("derby") > 0 ) || ( databaseUrl.indexOf("db2") > 0 ) )
               {
                  /*
                   * Derby
                   */
                  duplicateQuery =  "SELECT IPADDRESS, DATE, TIME, VOLSER, LOGICAL_LIBRARY FROM " + databaseTable +
                                    " WHERE IPADDRESS = ? AND ";
               }
               else if ( databaseUrl.indexOf("oracle") > 0 )
               {
                  /*
                   * Oracle
                   */
                  duplicateQuery =  "SELECT IPADDRESS, TO_CHAR(DATES,'yyyy-mm-dd') AS DATES, TO_CHAR(TIME,'hh24:mi:ss') AS TIME, VOLSER, LOGICAL_LIBRARY FROM " + databaseTable +
                        " WHERE IPADDRESS = ? AND ";
               }
               else
               {
                  System.out.println("***** ERROR: Invalid database vendor *****");
                  System.exit(-1);
               }

               insertQuery     = "INSERT INTO " + databaseTable + " VALUES " + "(?,";
               insertParams.add( host );

               for ( int j = 0; j < fields.length; j++ )
               {
                  // Index 0 holds date and time as two columns and the host is one more, so a full
                  // row binds 38 values.
                  if ( j > 35 )
                  {
                     /*
                      * Only the first 36 fields are used.
                      */
                     break;
                  }
                  if ( ( fields[j].length() > 0 ) && ( fields[j].charAt(0) == '_' ) )
                  {
                     /*
                      * Strip a leading underscore.
                      */
                     fields[j] = fields[j].substring( 1 );
                  }

                  fields[j] = fields[j].trim(); // Remove any stray whitespace

                  if ( j == 0 )
                  {
                     /*
                      * Split the first column (DATE TIME) into 2 seperate columns.
                      */
                     int marker = fields[j].indexOf(":");
                     // The two characters before the first ':' are the hour, so the date is
                     // everything before them and the time starts at the hour. A field with no ':'
                     // gives marker -3 and substring throws, which ends the parse through the
                     // catch below.
                     marker -= 2;
                     String date = fields[j].substring( 0, marker );
                     String time = fields[j].substring( marker );

                     date = date.trim();

                     time = time.trim();
                     // The device writes time parts with '.', so "10.15.30" becomes "10:15:30" for
                     // the TIME column.
                     time = time.replaceAll("\\.", ":");
                     if ( ( databaseUrl.indexOf("derby") > 0 ) || ( databaseUrl.indexOf("db2") > 0 ) )
                     {
                        /*
                         * Database: Derby
                         */
                        time = time.replaceAll("\\s+","");   // Remove whitespace
                        date = date.replaceAll("\\s+","-");  // Date parts are separated by whitespace; use '-' instead
                        time = time.replaceAll("\\x00+", ""); // Remove null characters
                        date = date.replaceAll("\\x00+", ""); // Remove null characters

                        duplicateQuery += "DATE = ? AND ";
                        duplicateParams.add( date );
                        duplicateQuery += "TIME = ? AND ";
                        duplicateParams.add( time );
                        insertQuery    += "?,";
                        insertParams.add( date );
                        insertQuery    += "?";
                        insertParams.add( time );
                     }
                     else if ( databaseUrl.indexOf("oracle") > 0 )
                     {
                        /*
                         * Database: Oracle
                         */
                        time = time.replaceAll("\\s+","");   // Remove whitespace
                        date = date.replaceAll("\\s+","-");  // Date parts are separated by whitespace; use '-' instead
                        time = time.replaceAll("\\x00+", ""); // Remove null characters
                        date = date.replaceAll("\\x00+", ""); // Remove null characters


                        duplicateQuery += "DATES = TO_DATE(?,'yyyy-mm-dd') AND ";
                        duplicateParams.add( date );
                        duplicateQuery += "TIME = TO_DATE(?,'hh24:mi:ss') AND ";
                        duplicateParams.add( time );
                        insertQuery    += "TO_DATE(?,'yyyy-mm-dd'),";
                        insertParams.add( date );
                        insertQuery    += "TO_DATE(?,'hh24:mi:ss')";
                        insertParams.add( time );
                     }
                     else
                     {
                        System.out.println("***** ERROR: Invalid database vendor *****");
                        System.exit(-1);
                     }
                  }
                  else if ( fields[j].length() > 0 )
                  {
                     if ( j == 1 ) // Volume serial
                     {
                        // The duplicate query ends in "AND " after the date and time terms, so it
                        // is only valid SQL when field 1 is non-empty; an empty VOLSER leaves a
                        // dangling AND and the check throws.
                        duplicateQuery += "VOLSER = ?";
                        duplicateParams.add( fields[j] );
                        insertQuery += ",?";
                        insertParams.add( fields[j] );
                     }
                     else if ( j == 4 ) // LOGICAL LIBRARY
                     {
                        duplicateQuery += " AND LOGICAL_LIBRARY = ?";
                        duplicateParams.add( fields[j] );
                        insertQuery += ",?";
                        insertParams.add( fields[j] );
                     }
                     else
                     {
                        insertQuery += ",?";
                        // Every other non-empty column must be numeric; a non-numeric field throws
                        // NumberFormatException and aborts the whole parse.
                        insertParams.add( new BigDecimal( fields[j] ) );
                     }
                  }
                  else
                  {
                     // Empty columns are written as a literal null rather than a bound parameter,
                     // so insertParams stays in step with the '?' markers.
                     insertQuery += "," + "null";
                  }
               }
               insertQuery += ")";

               // Each row is checked and inserted alone, so rows already stored from an earlier
               // download of the same log are skipped and count 0.
               linesParsed += insertIfNew( duplicateQuery, duplicateParams, insertQuery, insertParams );
            }
         }
         return linesParsed;
      }
      catch ( Exception ex )
      {
         System.out.println("***** Warning: Parse Mount History failed.  Attempt " + attempt + " of 5");
         ex.printStackTrace();
      }
      return -1;
   }
   
   /**
    * Returns 1 when a row is inserted and 0 when a matching row already exists or the insert
    * changed nothing. SQL errors propagate to the parse routine, and both statements are always
    * closed.
    */
   private int insertIfNew( String duplicateQuery, List<Object> duplicateParams, String insertQuery, List<Object> insertParams ) throws SQLException
   {
      PreparedStatement checkStatement = connection.prepareStatement( duplicateQuery );
      try
      {
         for ( int k = 0; k < duplicateParams.size(); k++ )
         {
            checkStatement.setObject( k + 1, duplicateParams.get(k) );
         }
         ResultSet checkResults = checkStatement.executeQuery();
         // Only whether a row exists matters; the selected columns are never read.
         boolean found = checkResults.next();
         checkResults.close();
         if ( found )
         {
            return 0;
         }
      }
      finally
      {
         checkStatement.close();
      }

      PreparedStatement insertStatement = connection.prepareStatement( insertQuery );
      try
      {
         for ( int k = 0; k < insertParams.size(); k++ )
         {
            insertStatement.setObject( k + 1, insertParams.get(k) );
         }
         if ( insertStatement.executeUpdate() > 0 )
         {
            return 1;
         }
         System.out.println("***** ERROR: Insert Failure (" + insertQuery + ") *****");
         return 0;
      }
      finally
      {
         insertStatement.close();
      }
   }

   private int parseLibraryPerformance( int attempt )
   {
      String[] lines;
      int linesParsed = 0;

      try
      {
         // Seven header lines precede the data here.
         lines     = content.toString().split("\n");

         /*
          * Skip the first seven lines.
          */
         for ( int i = 7; i < lines.length ; i++ )
         {
            lines[i] = lines[i].trim();
            // Underscores become spaces before splitting, so an underscore inside a field ends up
            // as whitespace that trim() removes at the field edges.
            lines[i] = lines[i].replace('_',' ');

            if ( lines[i].length() > 0 )
            {
               /*
                * Split the line into its comma-separated fields
                */
               fields = lines[i].split(",");

               String insertQuery;
               String duplicateQuery = null;
               List<Object> duplicateParams = new ArrayList<Object>();
               List<Object> insertParams = new ArrayList<Object>();

               duplicateParams.add( host );
               if ( ( databaseUrl.indexOf("derby") > 0 ) || ( databaseUrl.indexOf("db2") > 0 ) )
               {
                  /*
                   * Check for duplicates:
                   */
                  duplicateQuery =  "SELECT IPADDRESS, DATE, TIME, LOGICAL_LIBRARY FROM " + databaseTable + "_lp" +
                                    " WHERE IPADDRESS = ? AND ";
               }
               else if ( databaseUrl.indexOf("oracle") > 0 )
               {
                  duplicateQuery =  "SELECT IPADDRESS, TO_CHAR(DATES,'yyyy-mm-dd') AS DATES, TO_CHAR(TIME,'hh24:mi:ss') AS TIME, LOGICAL_LIBRARY FROM " + databaseTable + "_lp" +
                                  " WHERE IPADDRESS = ? AND ";
               }
               else
               {
                  System.out.println("***** ERROR: Invalid database vendor *****");
                  System.exit(-1);
               }

               insertQuery     = "INSERT INTO " + databaseTable + "_lp VALUES " + "(?,";
               insertParams.add( host );

               /*
                * When shuttle ejects are enabled, columns 12-15 replace columns 8-11;
                * if the line is too short for that, columns 8-11 are set to zero.
                */
               try
               {
                  if ( JTsrServer.shuttleEjects == true ) // Shuffle the ejects
                     {
                     // The array keeps its length, so only indices 7-10 change; the loop below
                     // stops after index 10 and never reads the moved-from columns 11-14.
                     fields[7] = fields[11];
                     fields[8] = fields[12];
                     fields[9] = fields[13];
                     fields[10] = fields[14];
                  }
               }
               catch ( ArrayIndexOutOfBoundsException ex )
               {
                  // Reached only when shuttle ejects are on and the line has fewer than 15 fields.
                  // If the line has fewer than 11 fields these writes throw as well, and that
                  // escapes to the outer catch, which returns -1.
                  fields[7] = "0";
                  fields[8] = "0";
                  fields[9] = "0";
                  fields[10] = "0";
               }

               for ( int j = 0; j < fields.length; j++ )
               {
                  if ( j > 10 )
                  {
                     break;
                  }
                  fields[j] = fields[j].trim(); // Remove any stray whitespace

                  if ( j == 0 )
                  {
                     /*
                      * Split the first column (DATE TIME) into 2 seperate columns.
                      */
                     int marker = fields[j].indexOf(":");
                     marker -= 2;
                     String date = fields[j].substring( 0, marker );
                     String time = fields[j].substring( marker );

                     date = date.trim();

                     time = time.trim();
                     if ( ( databaseUrl.indexOf("derby") > 0 ) || ( databaseUrl.indexOf("db2") > 0 ) )
                     {
                        time = time.replaceAll("\\s+","");   // Remove whitespace
                        date = date.replaceAll("\\s+","-");  // Date parts are separated by whitespace; use '-' instead
                        time = time.replaceAll("\\x00+", ""); // Remove null characters
                        date = date.replaceAll("\\x00+", ""); // Remove null characters

                        duplicateQuery += "DATE = ? AND ";
                        duplicateParams.add( date );
                        duplicateQuery += "TIME = ? AND ";
                        // The performance data carries hours and minutes only, so ":00" seconds
                        // are appended to match the TIME column and the 'hh24:mi:ss' pattern.
                        duplicateParams.add( time + ":00" );
                        insertQuery    += "?,";
                        insertParams.add( date );
                        insertQuery    += "?";
                        insertParams.add( time + ":00" );
                     }
                     else if ( databaseUrl.indexOf("oracle") > 0 )
                     {
                        time = time.replaceAll("\\s+","");   // Remove whitespace
                        date = date.replaceAll("\\s+","-");  // Date parts are separated by whitespace; use '-' instead
                        time = time.replaceAll("\\x00+", ""); // Remove null characters
                        date = date.replaceAll("\\x00+", ""); // Remove null characters

                        duplicateQuery += "DATES = TO_DATE(?,'yyyy-mm-dd') AND ";
                        duplicateParams.add( date );
                        duplicateQuery += "TIME = TO_DATE(?,'hh24:mi:ss') AND ";
                        duplicateParams.add( time + ":00" );
                        insertQuery    += "TO_DATE(?,'yyyy-mm-dd'),";
                        insertParams.add( date );
                        insertQuery    += "TO_DATE(?,'hh24:mi:ss')";
                        insertParams.add( time + ":00" );
                     }
                     else
                     {
                        System.out.println("***** ERROR: Invalid database vendor *****");
                        System.exit(-1);
                     }
                  }
                  else if ( fields[j].length() > 0 )
                  {
                     if ( j == 1 ) // Library Number
                     {
                        // No AND precedes this term because the date and time terms already end in
                        // "AND "; with an empty library number the query is left ending in AND and
                        // fails.
                        duplicateQuery += " LOGICAL_LIBRARY = ?";
                        duplicateParams.add( fields[j] );
                        insertQuery += ",?";
                        insertParams.add( fields[j] );
                     }
                     else
                     {
                        insertQuery += ",?";
                        insertParams.add( new BigDecimal( fields[j] ) );
                     }
                  }
                  else
                  {
                     insertQuery += "," + "null";
                  }
               }

               insertQuery += ")";

               linesParsed += insertIfNew( duplicateQuery, duplicateParams, insertQuery, insertParams );
            }
         }
         return linesParsed;
      }
      catch ( Exception ex )
      {
         System.out.println("***** Warning: Parse Library Performance failed.  Attempt " + attempt + " of 5" );
         ex.printStackTrace();
         return -1;
      }
   }
}
