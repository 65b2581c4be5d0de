/*
 * Wraps a file together with the directory it was listed under, and shows its properties in two
 * forms: named entries in the client's replacement-variable map, and one quoted CSV row.
 * appendCsvHeader writes thirteen column names in the same order that appendCsv writes values, so
 * the two must be changed together. The caller supplies the DateFormatHelper that formats the
 * last-modified time.
 */
package com.galdalin.system.cli.objects;

import com.galdalin.common.cli.AbstractClient;
import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class FileEntry extends AbstractEntity{
    protected final File file;
    /**
     * Kept exactly as the caller passed it rather than derived from the file, and written as the
     * first CSV column.
     */
    protected final String directory;
    
    public FileEntry(File file, String directory){
        this.file = file;
        this.directory = directory;
    }

    @Override
    public void setReplacementVariables(AbstractClient client){
        Map<String,String> replaceMap = client.getReplaceMap();
        
        // These puts go into the client's shared map and overwrite any earlier values under the
        // same keys, so each call replaces the previous file's variables.
        replaceMap.put("fileName", file.getName());
        replaceMap.put("filePath", file.getPath());
        replaceMap.put("fileBaseName", getBaseName());
        replaceMap.put("fileExtension", getExtension());
        replaceMap.put("fileAbsolutePath", file.getAbsolutePath());
        // File.length gives 0 for a missing file, so a missing file and an empty one both produce
        // "0".
        replaceMap.put("fileSize", ""+file.length());
        replaceMap.put("fileIsDirectory", CliUtils.getYesNo(file.isDirectory()));
    }

    
    public void setReplacementVariables(AbstractClient client, DateFormatHelper dateFormatHelper){
        // The base overload runs first, so this one adds fileLastModified to the same seven keys;
        // the one-argument form leaves that key unset or stale.
        setReplacementVariables(client);
        Map<String,String> replaceMap = client.getReplaceMap();
        
        replaceMap.put("fileLastModified", getLastModified(dateFormatHelper));
    }
    
    /**
     * Every name is quoted and joined by "," with no trailing comma or line break; the caller adds
     * the row end.
     */
    public static void appendCsvHeader(StringBuilder builder){
        builder.append("\"")
                .append("Directory")
                .append("\",\"")
                .append("Name")
                .append("\",\"")
                .append("Path")
                .append("\",\"")
                .append("Absolute Path")
                .append("\",\"")
                .append("Canonical Path")
                .append("\",\"")
                .append("Parent")
                .append("\",\"")
                .append("Length")
                .append("\",\"")
                .append("Last Modified")
                .append("\",\"")
                .append("Is Directory")
                .append("\",\"")
                .append("Hidden")
                .append("\",\"")
                .append("Read")
                .append("\",\"")
                .append("Write")
                .append("\",\"")
                .append("Execute")
                .append("\""); 
    }
    
    @Override
    public void appendCsv(StringBuilder builder, DateFormatHelper dateFormatHelper){
        // Every value except the last uses the WithComma variant, so the row ends without a
        // separator, matching the header's thirteen columns.
        CliUtils.appendDoubleQuoteStringWithComma(builder, getDirectory());
        CliUtils.appendDoubleQuoteStringWithComma(builder, file.getName());
        CliUtils.appendDoubleQuoteStringWithComma(builder, file.getPath());
        CliUtils.appendDoubleQuoteStringWithComma(builder, file.getAbsolutePath());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getCanonicalPath());
        CliUtils.appendDoubleQuoteStringWithComma(builder, file.getParent());
        // Unlike the replacement map, which turns the directory flag into yes/no text through
        // getYesNo, these columns hand raw long and boolean values to CliUtils.
        CliUtils.appendDoubleQuoteStringWithComma(builder, file.length());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getLastModified(dateFormatHelper));
        CliUtils.appendDoubleQuoteStringWithComma(builder, file.isDirectory());
        CliUtils.appendDoubleQuoteStringWithComma(builder, file.isHidden());
        CliUtils.appendDoubleQuoteStringWithComma(builder, file.canRead());
        CliUtils.appendDoubleQuoteStringWithComma(builder, file.canWrite());
        CliUtils.appendDoubleQuoteString(builder, file.canExecute());
    }
    
    /**
     * 
     * @return the canonical path.
     */
    public String getCanonicalPath(){
        // When resolving the path throws IOException, an empty string is returned instead, so the
        // column is still written.
        try {
            return file.getCanonicalPath();
        } catch (IOException ioe) {
            return "";
        }
    }
    
    /**
     * 
     * @return the last modified date in string format.
     */
    public String getLastModified(DateFormatHelper dateFormatHelper){
        // File.lastModified returns 0 when the file is missing or cannot be read, and that 0 is
        // formatted like any other time.
        return dateFormatHelper.getLongDateAsString(file.lastModified());
    }
    
    /**
     * 
     * @return the extension for the file with out the dot. Returns an empty
     * string if not found.
     */
    public String getExtension(){
        // Takes the text after the last dot of the name, e.g. "report.tar.gz" gives "gz" here, and
        // getBaseName gives "report.tar".
        return FilenameUtils.getExtension(file.getName());
    }
    
    /**
     * 
     * @return the base file name without the extension.
     */
    public String getBaseName(){
        return FilenameUtils.getBaseName(file.getName());
    }
    
    /**
     * 
     * @return the directory where the file is located.
     */
    public String getDirectory(){
        return directory;
    }

    /** 
     * 
     * @return the file object.
     */
    public File getFile() {
        return file;
    }
}
