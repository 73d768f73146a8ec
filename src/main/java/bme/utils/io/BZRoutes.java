/*
 * Supplies the relative directory names for exports and reports; both getters return the current
 * value of the public, mutable static fields.
 */
package bme.utils.io;

public class BZRoutes {

	public static String EXTERN_DIRECTORY = "BlitzBudget";
	public static String BACKUP_DIRECTORY = "Backup";
	public static String EXPORT_DIRECTORY = "Export";
	public static String REPORT_DIRECTORY = "Reports";
	
	public static String getExportDirectoryFullPath(){
		String pathRezult = "";		
		pathRezult = EXPORT_DIRECTORY;		
		return pathRezult;
	}


	public static String getReportDirectoryFullPath(){
		String pathRezult = "";
		pathRezult = REPORT_DIRECTORY;
		return pathRezult;
	}

}
