import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

/********* Class JTsrServer
 * This class represents the main text data collector (server) for the 
 * Tape System Reporter (TSR).  This class is responsible for creating 
 * database tables and spawning all threads required to retrieve and 
 * process text data from tape libraries.
 */
public class JTsrServer
{
	//Use hostnames from SS3584 config files instead of using properties file
	public static boolean useBuiltInConfig = true;
	public static boolean shuttleEjects = false;
	
/********** Method main
 * This method is the main controller for the JTsrServer.  It is responsible
 * for accepting the properties, creating the database tables, and spawning
 * all threads required to bring the data (text) and put it into the database.
 * 
 * @param args command line arguments (unused)
 */

public static void main(String args[])	
{
	Connection con = null;	
	ResultSet resultSet = null;	
	Statement stmt = null;
	Properties props = new Properties();
    String dbDriver = null;
    String dbURL = null;
    String dbTable = null; 
    String dbUser = null;
    String dbPswd = null;
    
	String shuttle = null;

	String main_sql = null;
	String lp_sql = null;
	String rpt_sql = null;
	File pathDirectory;

	System.out.println("JTsrServer - 1.2 Build: 20140515 - Started");

	//Use hostnames from SS3584 config files only if this controller file exists
	try                      
    {                       		
        // Only whether this file exists matters; it is closed at once and never read. A missing
        // file switches to tsrserver.properties and hosts.properties, while any other IOException
        // leaves the built-in settings on.
        FileInputStream checkforcontrollerfile = new FileInputStream("/usr/bin/enc/rsENInformation.pl");
        checkforcontrollerfile.close();	
    }
    catch (FileNotFoundException e) 
    {
        useBuiltInConfig = false;
    }
    catch (IOException e){}
    
	try
	{
    	//JTsrServer will either use built-in properties or obtain
		// database properties from properties file
		if(useBuiltInConfig) 
		{
        	dbDriver = "org.apache.derby.jdbc.ClientDriver";
        	dbURL = "jdbc:derby://localhost/TSRDB";
        	dbUser = "tsr";
        	// A fixed value used only in built-in mode; the properties file is not read in that
        	// mode.
        	dbPswd = "<database-password>";
        	dbTable = "TSRDATA";
		}
		else 
		{
            FileInputStream propsFile = new FileInputStream("tsrserver.properties");
            props.load(propsFile);
            propsFile.close();

            dbDriver = props.getProperty("databaseDriver");
            dbURL = props.getProperty("databaseUrl");
            dbUser = props.getProperty("databaseUsername");
            dbPswd = props.getProperty("databasePassword");
            dbTable = props.getProperty("databaseTable");
            // The shuttle key is only read here, so shuttleEjects stays false in built-in mode.
            shuttle = props.getProperty("shuttle");
		}

		// The shuttle key is optional; all five database keys are required and the process exits
		// if any is absent.
		if ((dbDriver == null) || (dbURL == null) || (dbUser == null) || (dbPswd == null) || (dbTable == null))
		{
			System.out.println("***** ERROR: Missing properties file field *****");
			System.exit(-1);
		}
    
		// Any case of "true" enables it; any other value, or no value, leaves it false.
		if ((shuttle != null) && (shuttle.compareToIgnoreCase("true") == 0))
		{
			System.out.println("***** INFO: Enabling shuttle ejects data *****");
			shuttleEjects = true;
		}
        
		//Find the database driver and load into memory
        try    
		{                          
        	// Loads the driver class so DriverManager can resolve dbURL; a bad class name ends the
        	// process before a connection is tried.
        	Class.forName(dbDriver);
        }
		catch (Exception e)
		{            
			System.out.println("***** ERROR: Could not find the driver: " + e.getMessage() + "   Check properties file *****");
			e.printStackTrace();
			System.exit(-1);
		}

        try
		{
			con = DriverManager.getConnection(dbURL, dbUser, dbPswd);
        }
		catch (Exception sqle)
		{
            System.out.print("***** ERROR: " + sqle.getMessage() + " Check properties file *****");
			sqle.printStackTrace();
			System.exit(-1);
        }

        // If getConnection fails the process has already exited, so con is not null here.
        stmt = con.createStatement();

		//Test table to make sure it exists, if not, create table
		try
		{
			//Make sure table is for a Derby or DB2 database
			if ((dbURL.indexOf("derby") > 0) || (dbURL.indexOf("db2") > 0))
				resultSet = stmt.executeQuery("SELECT * FROM " + dbTable + " WHERE DATE = CURRENT_DATE");
			//Make sure table is for an Oracle database
			else if (dbURL.indexOf("oracle") > 0)
				resultSet = stmt.executeQuery("SELECT * FROM " + dbTable + " WHERE DATES = CURRENT_DATE");
			//Table is for an unsupported database
			else
			{
				System.out.println("***** ERROR: Invalid database vendor *****");
				System.exit(-1);
			}
			// Reached only for derby, db2 or oracle URLs, since the other branch exits, so
			// resultSet is set. The query is only a probe and its rows are never read.
			resultSet.close();
		}
		catch (Exception e)
		{
			//Table is missing (or connection failed) so create missing table
			System.out.println ("***** INFO: Table does not exist.  Will create now. *****");

			//Make sure table is for a Derby or DB2 database
			if ((dbURL.indexOf("derby") > 0) || (dbURL.indexOf("db2") > 0))
			{
				// Derby/DB2 uses column Date where Oracle uses Dates, matching the probe queries
				// above, so the probe and the schema must change together.
				main_sql = "CREATE TABLE " + dbTable +
					" (ipAddress varchar(64),"
					+ " Date date,"
					+ " Time time,"
					+ " Volser varchar(8),"
					+ " Frame int,"
					+ " Drive int,"
					+ " Logical_Library varchar(30),"
					+ " Element_Address int,"
					+ " Reserved1 int,"
					+ " Reserved2 int,"
					+ " Mount_Host_Write int,"
					+ " Mount_Host_Read int,"
					+ " Mount_Drive_Residency int,"
					+ " Mount_TapeAlert_Media int,"
					+ " Life_Mounts_Media int,"
					+ " Life_Write_Retries_Media int,"
					+ " Life_Write_Perms_Media int,"
					+ " Life_Read_Retries_Media int,"
					+ " Life_Read_Perms_Media int,"
					+ " Mount_Rating_Drive int,"
					+ " Mount_Rating_Media int,"
					+ " Mount_Rating_Ports int,"
					+ " Mount_Rating_Port0 int,"
					+ " Mount_Rating_Port1 int,"
					+ " Reserved3 int,"
					+ " Mount_Write_Perf_Util int,"
					+ " Mount_Write_ERPs_Impct int,"
					+ " Mount_Write_Burst_Util int,"
					+ " Mount_Write_Buffer_Util int,"
					+ " Mount_Read_Perf_Util int,"
					+ " Mount_Read_ERPs_Impct int,"
					+ " Mount_Read_Burst_Util int,"
					+ "Mount_Read_Buffer_Util int,"
					+ " Mount_Capacity_Total_Util int,"
					+ " Mount_Capacity_Writes_Util int,"
					+ " Mount_Capacity_Control_Util int,"
					+ " Mount_Crypto_Status smallint,"
					+ " Mount_Crypto_Rekey smallint)";

				// Companion tables take the base name plus "_lp" and "_reports", so dbTable must
				// leave room for those suffixes in a valid identifier.
				lp_sql = "CREATE TABLE " + dbTable + "_lp" +
					" (ipAddress varchar(64),"
					+ " Date date,"
					+ " Time time,"
					+ " Logical_Library varchar(30),"
					+ " Residency_Max int,"
					+ " Residency_Avg int,"
					+ " Mounts_Total smallint,"
					+ " Mounts_Max smallint,"
					+ " Mounts_Avg smallint,"
					+ " Ejects_Total smallint,"
					+ " Ejects_Max smallint,"
					+ " Ejects_Avg smallint,"
					+ " Inserts_Total smallint)";

				rpt_sql = "CREATE TABLE " + dbTable + "_reports" +
					" (Username varchar(25),"
                    + " Report_Name varchar(50),"   
                    + " ipAddress varchar(64),"	
					+ " Range smallint,"   
					+ " Field_Type varchar(50),"   
					+ " Eff_Value varchar(50),"   
					+ " Col_Type smallint,"   
					+ " Value varchar(512),"  
					+ " Report_Type smallint)"; 
        	}
			//Make sure table is for an Oracle database
			else if (dbURL.indexOf("oracle") > 0)
			{
				// Oracle uses varchar2, number and a timestamp Time column; the columns match the
				// Derby/DB2 layout one for one.
				main_sql = "CREATE TABLE " + dbTable +
					" (ipAddress varchar2(64),"
					+ " Dates date,"
					+ " Time timestamp,"
					+ " Volser varchar2(8),"
					+ " Frame number,"
					+ " Drive number,"
					+ " Logical_Library varchar2(30),"
					+ " Element_Address number,"
					+ " Reserved1 number,"
					+ " Reserved2 number,"
					+ " Mount_Host_Write number,"
					+ " Mount_Host_Read number,"
					+ " Mount_Drive_Residency number,"
					+ " Mount_TapeAlert_Media number,"
					+ " Life_Mounts_Media number,"
					+ " Life_Write_Retries_Media number,"
					+ " Life_Write_Perms_Media number,"
					+ " Life_Read_Retries_Media number,"
					+ " Life_Read_Perms_Media number,"
					+ " Mount_Rating_Drive number,"
					+ " Mount_Rating_Media number,"
					+ " Mount_Rating_Ports number,"
					+ " Mount_Rating_Port0 number,"
					+ " Mount_Rating_Port1 number,"
					+ " Reserved3 number,"
					+ " Mount_Write_Perf_Util number,"
					+ " Mount_Write_ERPs_Impct number,"
					+ " Mount_Write_Burst_Util number,"
					+ " Mount_Write_Buffer_Util number,"
					+ " Mount_Read_Perf_Util number,"
					+ " Mount_Read_ERPs_Impct number,"
					+ " Mount_Read_Burst_Util number,"
					+ "Mount_Read_Buffer_Util number,"
					+ " Mount_Capacity_Total_Util number,"
					+ " Mount_Capacity_Writes_Util number,"
					+ " Mount_Capacity_Control_Util number,"
					+ " Mount_Crypto_Status number,"
					+ " Mount_Crypto_Rekey number)";

				lp_sql = "CREATE TABLE " + dbTable + "_lp" +
					" (ipAddress varchar2(64),"
					+ " Dates date,"
					+ " Time timestamp,"
					+ " Logical_Library varchar2(30),"
					+ " Residency_Max number,"
					+ " Residency_Avg number,"
					+ " Mounts_Total number,"
					+ " Mounts_Max number,"
					+ " Mounts_Avg number,"
					+ " Ejects_Total number,"
					+ " Ejects_Max number,"
					+ " Ejects_Avg number,"
					+ " Inserts_Total number)";

				rpt_sql = "CREATE TABLE " + dbTable + "_reports" +
					" (Username varchar2(25),"
                    + " Report_Name varchar2(50),"   
                    + " ipAddress varchar2(64),"	
					+ " Range number,"   
					+ " Field_Type varchar2(50),"   
					+ " Eff_Value varchar2(50),"   
					+ " Col_Type number,"   
					+ " Value varchar2(512),"  
					+ " Report_Type number)"; 
        	}
			else
			{
				System.out.println("***** ERROR: Invalid database vendor *****");
				System.exit(-1);
			}

 			//Create table with column names and types
			try
			{	
				// The three tables are created in order and the first failure exits. Tables
				// created before that failure remain, so a later start can fail on CREATE TABLE
				// for them.
				stmt.executeUpdate(main_sql);
				stmt.executeUpdate(lp_sql);
        		stmt.executeUpdate(rpt_sql);
        	}
	       	catch (Exception sqle2)
			{
				System.out.println("***** ERROR: " + sqle2.getMessage().trim() + ". Check database table in properties file *****");
				sqle2.printStackTrace();
				System.exit(-1);
			}
		}

		//Clean up by destroying objects
		stmt.close();
        // Only the schema check uses this connection; table creation is finished before any poller
        // starts.
        con.close();
	}
	catch (Exception tableEx)
	{
		// Any failure before this point, such as an unreadable properties file, ends the process.
		tableEx.printStackTrace();
        System.exit(-1);
	}

	//Use hostnames from SS3584 config files instead of using properties file
	// Create a thread to collect data for each host ip address listed in the config files
	//  Each thread is started 15 seconds apart
	if(useBuiltInConfig)
	{
		// Each file here whose name contains "SS3584" is scanned for IP_address lines.
		pathDirectory = new File("/var/enc/config/");
		// list() returns null if the directory is missing or unreadable, and the loop below then
		// throws.
		String[] fileList = pathDirectory.list();
		for(String f: fileList)
		{
			if(f.indexOf("SS3584") >= 0)
			{
				try
				{
					FileInputStream in = new FileInputStream("/var/enc/config/" + f);
					BufferedReader input =  new BufferedReader(new InputStreamReader(in));
					// The delay restarts at 0 for every matching file, so the first host of each
					// file starts without delay.
					long ms_delay = 0;
					String line;
					while (( line = input.readLine()) != null)   
					{
						if (line.contains("IP_address"))
						{
							// Takes everything after the first "=", with no trimming; a line with
							// no "=" gives the whole line, because indexOf returns -1 and -1+1 is
							// 0.
							String host = line.substring(line.indexOf("=")+1);
							// The HostPoller constructor sleeps on this thread before starting, so
							// hosts start one by one and main blocks for the total delay.
							new HostPoller(host, ms_delay);
							// Every host after the first waits 15 s, so hosts start 15 s apart.
							ms_delay = 15000;
						}
					}
					input.close();
				}
				catch (FileNotFoundException e) 
				{
					e.printStackTrace();
				}	
				catch (IOException e) 
				{       
					e.printStackTrace();
				}
			}
		}
	}
	//Else if useBuiltInConfig == false, then get hostnames from properties files
	else
	{
		try
		{
			// Reads server ip address from properties file
			FileInputStream in = new FileInputStream("hosts.properties");
			DataInputStream ins = new DataInputStream(in);
			BufferedReader input = new BufferedReader(new InputStreamReader(ins));

			long ms_delay = 0;
			String line;
			while ((line = input.readLine()) != null) 
			{
				// Each line is one host after trimming; blank lines are skipped.
				String host = line.trim();
				if (host.length() == 0)
				{
					continue;
				}

				// Create a thread to collect data for this host ip address
				//  Each thread is started 15 seconds apart
				new HostPoller(host, ms_delay);
				ms_delay = 15000;
			}
			ins.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.exit(-1);
		}
	}	
	
} // END Main

} // END JTsrServer
