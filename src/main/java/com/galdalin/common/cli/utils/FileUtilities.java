package com.galdalin.common.cli.utils;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.ClientInvalidRequestException;
import com.galdalin.common.cli.Exceptions.RemoteRateLimitException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.remote.cli.DefaultRemoteClient;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;
import com.galdalin.remote.cli.requesthelpers.HttpMultipartRequestHelper;

import dev.dirs.ProjectDirectories;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.StringUtils;

/**
 * Utilities for file processing.
 */
public class FileUtilities {

	/**
	 * "-" names standard input, and a leading "~" stands for the user home directory.
	 */
	public static final String REFERENCE_STANDARD_INPUT = "-";
	public static final String REFERENCE_USER_HOME = "~";

	/**
	 * Owner read and write, with no access for group or others. Used both when creating files and
	 * when restricting existing ones.
	 */
	private static final String POSIX_PERMISSIONS_600 = "rw-------";

    /**
     * Get the standard input or parse the input parameter as a file if it is not standard input (using "-").
     * @param file the file name parameter.
     * @param in the standard input stream.
     * @param encoding input encoding
     * @return the input as a string.
     * @throws ClientException thrown if an issue getting the file (or standard input).
     */
    public static String getFileAsString(String file, InputStream in, String encoding) throws ClientException {
        // "-" reads the given stream. Any other name gets "~" expansion and is read as a text
        // file, with byte order mark removal and CRLF conversion.
        return (file.equals(REFERENCE_STANDARD_INPUT) ? getStandardInput(in, encoding)
				: getFileAsString(getFile(file), encoding, null, null));
    }

    /**
     * Return true if a file exists by the input filename.  A "-" file will return true as standard
	 * input is defined to "exist".
     * @param filename the file to check.
     * @return true if the file exists.
     */
    public static boolean doesFileExist(String filename) {
		// Check for standard input
    	return (filename.equals(REFERENCE_STANDARD_INPUT) ? true : getFile(filename).exists());
    }

	/**
	 * Get a file using the input parameter.  User reference is processed.
	 * @param filename the file.
	 * @return the file.
	 */
	public static File getFile(String filename) {
		// Test for reference to the user's home directory
		if (filename.startsWith(REFERENCE_USER_HOME)) {
			String userHome = System.getProperty("user.home");
			// Backslash is an escape character in regex replacement strings, so a home such as
			// C:\Users\x would lose its separators in replaceFirst. Forward slashes avoid that and
			// are accepted as separators on Windows.
			if (CliUtils.isWindows()) {
				userHome = userHome.replace("\\", "/");
			}
			// The pattern anchors "~" at the start, so only a leading tilde is replaced; "~/a.txt"
			// becomes the home directory followed by "/a.txt".
			filename = filename.replaceFirst("^" + REFERENCE_USER_HOME, userHome);
		}
		return new File(filename);
	}

	/**
	 * Get a directory for the input string.
	 * @param directoryName name of the directory (or file).
	 * @return the directory
	 * @throws ClientException unexpected error or directory not found / not a directory.
	 */
    public static File getDirectory(String directoryName) throws ClientException {
    	File directory = FileUtilities.getFile(directoryName);
    	// Anything that exists and is not a regular file is accepted as a directory.
    	if (!directory.exists()) {
    		throw new ClientException("Directory " + CliUtils.quoteString(directoryName) + " does not exist.");
    	} else if (directory.isFile()) {
    		throw new ClientException("File " + CliUtils.quoteString(directoryName) + " is not a directory.");
    	}
    	return directory;
    }
    
    /**
     * Return a message that the input file is not found.
     * @param file the file
     * @return Return a message that the input file is not found.
     */
    public static String getFileNotFoundMessage(File file) {
    	return "File " + CliUtils.quoteString(file.getAbsolutePath()) + " does not exist.";
    }

    /**
     * Get the user cache directory.
     * @return the user cache directory
     */
    public static String getUserCacheDirectory() {
		// ProjectDirectories picks the platform's per-user cache location for the given qualifier,
		// organization and application.
		ProjectDirectories directories = ProjectDirectories.from("com", "galdalin", "acli");
		return directories.cacheDir;
    }
    
	/**
	 * Get the standard input as a string.
	 *
	 * @param in         the input stream.
	 * @param encoding input encoding
	 * @return the standard input.
	 * @throws ClientException error reading standard input.
	 */
	public static String getStandardInput(InputStream in, String encoding) throws ClientException {

		StringBuilder input = new StringBuilder();
		Reader bytesIn = CliUtils.getReader(in, encoding);
		int inValue = 0;
		try {
            // The inner loop reads to end of stream and leaves inValue at -1, which also ends the
            // outer loop. Each char read is appended as is.
            while (inValue >= 0) {
				while ((inValue = bytesIn.read()) != -1) {
					input.append((char) inValue);
				}
			}
		} catch (IOException ioException) {
			throw new ClientException("Error reading from standard input.");
		}
		return input.toString();
	}

	/**
	 * Get an inputStream as a string using the standard buffer size of 4K.
	 *
	 * @param in        the input stream.
	 * @param encoding input encoding
	 * @return the stream as a string
	 * @throws ClientException any exception reading the stream.
	 */
	public static String getStreamAsString(InputStream in, String encoding) throws ClientException {

		int defaultBufferSize = 4096;
		StringBuilder inputBuilder = new StringBuilder();
		try (Reader reader = CliUtils.getReader(in, encoding)) {
			char[] buffer = new char[defaultBufferSize];
			int readCount;
			// Reads until read returns -1. A count of 0 appends nothing and the loop goes on.
			while ((readCount = reader.read(buffer)) >= 0) {
				inputBuilder.append(buffer, 0, readCount);
			}
		} catch (IOException exception) {
			throw new ClientException("Error reading stream. " + CliUtils.exceptionMessage(exception));
		}
		return inputBuilder.toString();
	}

	/**
	 * Get a file as a byte array.
	 *
	 * @param file the file
	 * @return the file as a byte array.
	 * @throws ClientException error reading the file.
	 */
	public static byte[] getFileAsBytes(File file) throws ClientException {
		byte[] bytes;
		if (file.exists()) {
			FileInputStream fileInputStream = null;

			try {
				fileInputStream = new FileInputStream(file);
				bytes = new byte[Long.valueOf(file.length()).intValue()];
				// convert file into array of bytes
				fileInputStream.read(bytes);
			} catch (IOException ioException) {
				throw new ClientException("Error reading file: " + file.getAbsolutePath() + "\n" + CliUtils.exceptionMessage(ioException));
			} finally {
				if (fileInputStream != null) {
					try {
						fileInputStream.close();
					} catch (Exception e) {
					}
				}
			}
		} else {
			throw new ClientException("File not found: " + file.getAbsolutePath());
		}
		return bytes;
	}

	/**
	 * Get a file as a byte array.
	 *
	 * @param filename the file name
	 * @return the file as a byte array.
	 * @throws ClientException error reading the file.
	 */
	public static byte[] getFileAsBytes(String filename) throws ClientException {
		File file = FileUtilities.getFile(filename);
		return getFileAsBytes(file);
	}

	/**
	 * Write bytes to a file.
	 *
	 * @param data     the bytes.
	 * @param file     the file
	 * @param mimeType the mime type.
	 * @param encoding output encoding
	 * @exception ClientException error writing to the file.
	 */
	public static void writeToFile(byte[] data, File file, String mimeType, String encoding) throws ClientException {
		// Text mime types take the string path. The bytes are decoded with the platform default
		// charset before being written in the given encoding.
		if (isMimeTypeText(mimeType)) {
			FileUtilities.writeToFile(new String(data), file, encoding, false);
		} else {
			// Binary
			CliUtils.createParentDirectories(file);
			FileOutputStream fileWriter = null;
			try {
				fileWriter = new FileOutputStream(file);
				for (int i = 0; i < data.length; i++) {
					fileWriter.write(data[i]);
				}
			} catch (Exception exception) {
				throw new ClientException("Error writing to file: " + file.getAbsoluteFile() + ". " + exception.getMessage());
			} finally {
				// Close quietly
				try {
					// If the FileOutputStream could not be opened, fileWriter is still null here.
					// The resulting exception is swallowed along with close errors.
					fileWriter.close();
				} catch (Exception e) {
					// Ignore
				}
			}
		}
	}

	/**
	 * Write a string to the input file.
	 *
	 * @param file     the file.
	 * @param contents the contents.
	 * @throws ClientException thrown if error writing the file
	 */
	public static void writeToFileProperties(File file, String contents) throws ClientException {
		try {
			// FileWriter uses the platform default charset and replaces any existing content.
			try (FileWriter fileWriter = new FileWriter(file)) {
				fileWriter.write(contents);
			}
		} catch (IOException exception) {
			throw new ClientException("Unexpected exception saving properties. " + exception.getMessage());
		}
	}

	/**
	 * Create a file with only access for the owner.
	 *
	 * @param file file to create.
	 * @throws IOException if create fails
	 */
	public static void createFileRestrictedToOwner(File file) throws IOException {
		if (CliUtils.isWindows()) {
			createWindowsFileRestrictedToOwner(file.toPath());
		} else {
			createPosixFileRestrictedToOwner(file);
		}
	}

	/**
	 * Create a Windows file readable only by the current user.
	 * @param path the path / file to create
	 * @throws IOException thrown if create fails or file permissions not met.
	 */
	public static void createWindowsFileRestrictedToOwner(Path path) throws IOException {
		// Files.createFile throws if the path already exists, so an existing file never has its
		// ACL replaced here. The ACL is set only after creation.
		Files.createFile(path);
		restrictWindowsFileToOwner(path.toFile());
	}

	/**
	 * Create a Posix file readable only by the owner.
	 *
	 * @param file the file to create.
	 */
	public static void createPosixFileRestrictedToOwner(File file) throws IOException {
		// Permissions are given at creation, so the file never exists with wider access. The
		// process umask can only remove bits from these. An existing path makes createFile throw.
		Set<PosixFilePermission> permissions = PosixFilePermissions.fromString(POSIX_PERMISSIONS_600);
		FileAttribute<Set<PosixFilePermission>> fileAttribute = PosixFilePermissions.asFileAttribute(permissions);
		Files.createFile(file.toPath(), fileAttribute);
	}


	/**
	 * Restrict file permissions to the owner.
	 *
	 * @param file a file (or directory
	 * @throws IOException errors
	 */
	public static void restrictFileToOwner(File file) throws IOException {
		if (CliUtils.isWindows()) {
			restrictWindowsFileToOwner(file);
		} else {
			restrictPosixFileToOwner(file);
		}
	}

	/**
	 * Restrict file permissions to the owner on a Windows platform.
	 *
	 * @param file a file (or directory
	 * @throws IOException errors
	 */
	public static void restrictWindowsFileToOwner(File file) throws IOException {
		Path path = file.toPath();
		AclFileAttributeView aclAttributeView = Files.getFileAttributeView(path, AclFileAttributeView.class);

		// Look up the current user principal by name
		UserPrincipalLookupService userPrincipalLookupService =
				path.getFileSystem().getUserPrincipalLookupService();
		// The principal is looked up by the user.name system property; the lookup throws if the
		// file system does not know that name.
		UserPrincipal user = userPrincipalLookupService.lookupPrincipalByName(System.getProperty("user.name"));

		AclEntry.Builder aclEntryBuilder = AclEntry.newBuilder();
		aclEntryBuilder.setPermissions(EnumSet.of(
                AclEntryPermission.APPEND_DATA,            // APPEND_DATA
                AclEntryPermission.DELETE,                 // DELETE,
                AclEntryPermission.DELETE_CHILD,           // DELETE_CHILD,
                AclEntryPermission.EXECUTE,                // EXECUTE,
				AclEntryPermission.READ_ACL,               // READ_ACL,
                AclEntryPermission.READ_ATTRIBUTES,        // READ_ATTRIBUTES,
                AclEntryPermission.READ_DATA,              // READ_DATA,
                AclEntryPermission.READ_NAMED_ATTRS,       // READ_NAMED_ATTRS,
                AclEntryPermission.SYNCHRONIZE,            // SYNCHRONIZE,
				AclEntryPermission.WRITE_ACL,              // WRITE_ACL,
                AclEntryPermission.WRITE_ATTRIBUTES,       // WRITE_ATTRIBUTES,
                AclEntryPermission.WRITE_DATA,          // WRITE_DATA,
                AclEntryPermission.WRITE_NAMED_ATTRS,     // WRITE_NAMED_ATTRS,
                AclEntryPermission.WRITE_OWNER             // WRITE_OWNER
		));
		aclEntryBuilder.setPrincipal(user);
		aclEntryBuilder.setType(AclEntryType.ALLOW);
		// setAcl replaces the whole list. The result is a single ALLOW entry for the user named by
		// user.name, and every other entry is dropped.
		aclAttributeView.setAcl(Collections.singletonList(aclEntryBuilder.build()));
	}
	/**
	 * Log out the file permissions for a Windows ACL.
	 *
	 * @param aclAttributeView the Acl.
	 */
	protected static void logWindowsAcl(AclFileAttributeView aclAttributeView) {
		try {
			System.out.println("Owner: " + aclAttributeView.getOwner());
			for (AclEntry aclEntry : aclAttributeView.getAcl()) {
				System.out.println(aclEntry);
			}
		} catch (IOException e) {
			// Do nothing
		}
	}

	/**
	 * Restrict file permissions to the owner on a Posix platform.
	 *
	 * @param file a file (or directory)
	 * @throws IOException errors.
	 */
	public static void restrictPosixFileToOwner(File file) throws IOException {
		Set<PosixFilePermission> permissions = PosixFilePermissions.fromString(POSIX_PERMISSIONS_600);
		// Replaces all permission bits with rw-------, whatever they were before.
		Files.setPosixFilePermissions(file.toPath(), permissions);
	}

	/**
	 * Get the mime type.
	 *
	 * @param file the file.
	 * @return the mime type.
	 */
	public static String getMimeTypeForFile(File file) {
		return getMimeTypeForFile(file.getAbsolutePath());
	}

	/**
	 * Get the mime type.
	 *
	 * @param filename the file name.
	 * @return the mime type.
	 */
	public static String getMimeTypeForFile(String filename) {
		return TikaUtils.getMimeTypeByFileName(filename);
	}

	/**
	 * Get the mime type.
	 *
	 * @param file                    the file.
	 * @param requestedMimeType mime type
	 * @return the mime type.
	 */
	public static String getMimeType(File file, String requestedMimeType) {

		// Use the input parameter if present.  Otherwise, determine from the file.
		String mimeType = requestedMimeType;
		// An explicit mime type wins. Otherwise it is detected from the file name, and text/plain
		// is used when detection gives nothing.
		if (StringUtils.isBlank(mimeType)) {
			mimeType = getMimeTypeForFile(file);

			if (StringUtils.isBlank(mimeType)) {
				// Default to text
				mimeType = "text/plain";
			}
		}
		return mimeType;
	}

	/**
	 * Read a file and create a base 64 encoded representation.
	 *
	 * @param SourceImageFileName the image file location.
	 * @return the base64 encoded image.
	 * @throws ClientException error processing image.
	 */
	public static String imageFileToString(String SourceImageFileName) throws ClientException {
		String encodedImage = null;
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		File file = FileUtilities.getFile(SourceImageFileName);

		try {
			BufferedImage originalImage = ImageIO.read(file);
			// The image is decoded and re-encoded in the format named by the file extension. The
			// base64 is therefore of the re-encoded bytes, not of the file as stored.
			ImageIO.write(originalImage, CliUtils.getExtension(SourceImageFileName), byteArrayOutputStream);
			byte[] imageAsBytes = byteArrayOutputStream.toByteArray();
			encodedImage = new Base64().encodeToString(imageAsBytes);

		} catch (IOException exception) {
			throw new ClientException("Error processing image. Exception: " + exception.toString());
		} finally {
			try {
				if (byteArrayOutputStream != null) byteArrayOutputStream.close();
			} catch (IOException ioe) {
			}
		}

		return encodedImage;
	}

	/**
	 * Return true if the file is a text file, based on mime type.
	 *
	 * @param file the file.
	 * @return true if the mime type is a text based file.
	 */
	public static boolean isMimeTypeText(File file) {
		return isMimeTypeText(getMimeTypeForFile(file));
	}

	/**
	 * Return true if the file is a text based mime type.
	 *
	 * @param mimeType the mime type.
	 * @return true if the mime type is a text type or a variant of text.
	 */
	public static boolean isMimeTypeText(String mimeType) {
		// "text/html" and "Text" count as text. The prefix test is case-sensitive, so "TEXT/html"
		// does not.
		return (mimeType != null && (mimeType.startsWith("text/") || mimeType.equalsIgnoreCase("text")));
	}

	/**
	 * Return true if the file is an image based mime type.
	 *
	 * @param mimeType the mime type.
	 * @return true if the mime type is an image (base64) type.
	 */
	public static boolean isMimeTypeImage(String mimeType) {
		return (mimeType != null && (mimeType.startsWith("image/")));
	}

	/**
	 * Delete any characters contained on a file.
	 *
	 * @param file the file.
	 */
	public static void clearFile(File file) {
		if (file.exists()) {
			try {
				// Opening a PrintWriter on the file truncates it to zero length. Nothing is
				// created when the file is missing.
				PrintWriter writer = new PrintWriter(file);
				writer.print("");
				writer.close();
			} catch (FileNotFoundException e) {
				// Ignore
			}
		}
	}

	/**
	 * Read a line from the reader, joining following lines while a line ends with a backslash
	 * continuation. Leading space of continued lines is stripped.
	 *
	 * @param bufferedReader the reader to read lines from
	 * @return a line with continuations joined, or null at end of input
	 * @throws java.io.IOException thrown if error parsing the line from the reader
	 */
	public static String readLineHandleContinuation(BufferedReader bufferedReader) throws IOException {

		// Example: the lines "a\", "  b\" and "c" give "abc". Each trailing backslash is dropped
		// and leading whitespace of continued lines is stripped. If input ends during a
		// continuation, what has been joined so far is returned.
		String line = bufferedReader.readLine();
		if (line != null) {
			boolean lineContinues = line.endsWith("\\");
			if (lineContinues) {
				StringBuilder line2 = new StringBuilder();
				line2.append(line.substring(0, line.length() - 1));
				while (lineContinues) {
					line = bufferedReader.readLine();
					lineContinues = (line != null && line.endsWith("\\"));
					if (line != null) {
						// Remove trailing slash from line if line still continues
						String calendarLine = (lineContinues ? line.substring(0, line.length() - 1) : line);
						calendarLine = StringUtils.stripStart(calendarLine, null);

						// Keep a leading space before an escaped new line when the original line started with a space
						if (lineContinues && calendarLine.startsWith("\\n ")) {
							if (line.startsWith(" ")) {
								calendarLine = " " + calendarLine;
							}
						}
						line2.append(calendarLine);
					}
				}
				line = line2.toString();
			}
		}
		return line;
	}

	/**
	 * Returns a list of files for the supplied file or all files from the directory if recursive.
	 *
	 * @param startDirectory the start directory (or file).
	 * @param fileRecursive  true if processing recursively.
	 * @return a list of files.
	 */
	public static List<File> getFileList(File startDirectory, boolean fileRecursive) {

		List<File> fileList = new ArrayList<File>();
		if (startDirectory.isDirectory()) {
			// Recursive listing returns files only, from all subdirectories. The non-recursive
			// list also contains subdirectories and is fixed-size.
			fileList = (fileRecursive ? new ArrayList<>(FileUtils.listFiles(startDirectory, null, true))
					: Arrays.asList(startDirectory.listFiles()));
			Collections.sort(fileList, new Comparator<File>() {
				public int compare(File fileA, File fileB) {
					// Comparing B to A sorts by name in descending order, e.g. "b.txt" before
					// "a.txt".
					return fileB.getName().compareTo(fileA.getName());
				}
			});
		} else {
			// A plain file, or a path that does not exist, is returned as a one-element list.
			fileList.add(startDirectory);
		}
		return fileList;
	}

	/**
	 * Return the simple file name minus any directory structure.
	 *
	 * @param fileWithPath file optionally with path
	 * @return a file name.
	 */
	public static String getNameNoPath(String fileWithPath) {

		// Only "/" counts as a separator. "dir/x.txt" gives "x.txt", "dir/" gives an empty string,
		// and "dir\x.txt" is returned unchanged.
		int slashIndex = fileWithPath.lastIndexOf("/");
		if (slashIndex >= 0) {
			return fileWithPath.substring(slashIndex + 1);
		} else {
			return fileWithPath;
		}
	}

	/**
	 * Get a properties instance based on the file parameter.
	 *
	 * @param file     file to read.
	 * @param encoding file encoding
	 * @return the properties
	 * @throws Exceptions.ClientException thrown if any failures
	 */
	public static Properties getProperties(String file, String encoding) throws Exceptions.ClientException {
		Properties properties = new Properties();
		// The name is used as given, so a leading "~" is not expanded here.
		try (InputStream inputStream = new FileInputStream(file)) {
			Reader reader;
			try {
				reader = CliUtils.getReader(inputStream, encoding);
				// A failure to open the file or during load throws ClientException.
				properties.load(reader);
			} catch (IOException e) {
				throw new Exceptions.ClientException("Error reading file " + CliUtils.quoteString(new File(file).getAbsolutePath()) + ". " + CliUtils.exceptionMessage(e));
			}
		} catch (FileNotFoundException e) {
			throw new Exceptions.ClientException("File " + CliUtils.quoteString(new File(file).getAbsolutePath()) + " not found.");
		} catch (IOException e) {
			throw new Exceptions.ClientException("Error assessing file " + CliUtils.quoteString(new File(file).getAbsolutePath()) + ". " + e.getMessage());
		}

		return properties;
	}

	/**
	 * Close closeable quietly, ignoring null or any errors.
	 *
	 * @param closeable the closable.
	 */
	public static void quietlyClose(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}
    
    /**
     * Return a standard file not found error.
     * @param file the file.
     * @return a standard file not found error.
     */
    public static String getFileNotFoundError(File file) throws ClientException {
    	return "File not found: " + file.getAbsolutePath();
    }
    
    /**
     * Return a standard error on exception reading a file.
     * @param file the file.
     * @param ioException the IO exception.
     * @return a standard file read error.
     */
    public static String getReadFileError(File file, IOException ioException) throws ClientException {
    	return "Error reading file: " + file.getAbsolutePath() + ". " + exceptionMessage(ioException);
    }
    
    public static String exceptionMessage(Exception e) {
        String exceptionMessage = e.getLocalizedMessage();
        // Falls back to toString, which names the exception class, when there is no message.
        return (exceptionMessage == null ? e.toString() : exceptionMessage);
    }

	/**
	 * Delete a file and don't throw an exception if the file cannot be deleted.  This can save
	 * testing that file != null && file.exists() and then file.delete().
	 * @param file the file to delete.
	 */
	public static void deleteNoExceptions(File file) {
		try {
			if (file != null) {
				// The boolean result of delete is ignored, so a file that could not be deleted is
				// not reported.
				file.delete();
			}
		} catch (Exception ignoredException) {
			// Ignored exception
		}
	}
	
    /**
     * Uploads a file as a multipart POST, or sends only the form fields when deleteFile is true.
     * At most two attempts are made. Within each attempt, a rate-limit response is retried up to
     * getRateLimitLoopCount() + 1 times in total. When every rate-limit pass is used up, the last
     * result, possibly null, is returned.
     */
    public static String addFileRest(DefaultRemoteClient client, String serverUrl, File parameterFile, String fileName, byte[] fileBytes, String fileData, String mimetype, String fieldName, Map<String, String> resourceParameters, boolean failIfNoResponseData, boolean deleteFile) throws ClientException, RemoteRestException {
        
        String result = null;

        // Two passes at most: the first IOException may lead to a retry, and the second always
        // ends in ClientInvalidRequestException.
        for (int retries = 0; retries < 2; retries++) {
	        
	    	try {
				
                // One helper per attempt; it is initialized again for serverUrl on every
                // rate-limit pass.
                HttpMultipartRequestHelper multipartRequestHelper = new HttpMultipartRequestHelper(client);

                for (int rateLoopCount = 0; rateLoopCount <= client.getSettings().getRateLimitLoopCount(); rateLoopCount++) {

                    try {
                        // Set common parameters
                        multipartRequestHelper.initialize(serverUrl);  // Ready the connection.
                        // Each "header" entry is split at its first "=" and both sides are
                        // trimmed, so "X-A = b=c" sets header "X-A" to "b=c". An entry with no "="
                        // gives an empty value.
                        for (String keyValue : client.getStringArray("header")) {
                            multipartRequestHelper.getConnection().setRequestProperty(StringUtils.substringBefore(keyValue, "=").trim(), StringUtils.substringAfter(keyValue, "=").trim());
                        }
                        multipartRequestHelper.addAuthentication(multipartRequestHelper.getConnection());
                        multipartRequestHelper.setCommonRequestProperties(multipartRequestHelper.getConnection());
                        multipartRequestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
                        multipartRequestHelper.start();

                        // Add file to multi-part request
                        if (!deleteFile) {
                            multipartRequestHelper.addFilePart(fieldName, parameterFile, fileName, fileBytes, fileData, mimetype);
                        }

                        // Add additional form fields
                        if (resourceParameters != null) {
                            for (String key : resourceParameters.keySet()) {
                                multipartRequestHelper.addFormField(key, resourceParameters.get(key));
                            }
                        }
                        multipartRequestHelper.finishWithIOException();
                        result = multipartRequestHelper.getResponseData();

                        // A blank response counts as an error only when the caller asks for it.
                        // This ClientException is not caught by the retry handlers and leaves the
                        // method at once.
                        boolean recordError = failIfNoResponseData && StringUtils.isBlank(result);
                        if (recordError) {
                            throw new ClientException("Unknown error adding file. Use -v to see more information.");
                        }
                        return result;
                    } catch (RemoteRateLimitException rateLimitException) {
                    	// Sleeps according to the rate-limit exception and the pass count, then
                    	// tries again. After the last pass the loop ends and result is returned.
                    	multipartRequestHelper.sleepForRateLimit(rateLoopCount, rateLimitException);
                    }
                }
                return result;
	        } catch (IOException e) {
	        	// On the first attempt the handler either sleeps and lets the outer loop try
	        	// again, or throws; on the second attempt any IOException is final.
	        	if (retries < 1) {
		        	handleIOExceptionSupportingRetry(client, e);
	        	} else {
	            	throw new ClientInvalidRequestException("Invalid request: " + e.toString());
	        	}
	        } catch (OutOfMemoryError e) {
	        	// Out of memory is retried after a three second pause. When running as an app this
	        	// also applies on the second attempt, after which the outer loop ends and result
	        	// is returned.
	        	if (retries < 1 || client.getSettings().isRunApp()) {
		        	// Retry once, or again when running as an app
	        		client.getOut().println("Retry on out of memory error. Max JVM memory is " + Runtime.getRuntime().maxMemory());
	            	CliUtils.synchronizedSleep(3000L);
	        	} else {
		        	throw e;
	        	}
	        }
        }
        
        return result;
    }
    
    /**
     * Allows a retry only when the exception text names java.net.ConnectException and the
     * nocommretry option is absent. Any other IOException becomes a ClientInvalidRequestException,
     * with the stack trace printed first in debug mode.
     */
    protected static void handleIOExceptionSupportingRetry(DefaultRemoteClient client, IOException exception) throws ClientException {

    	boolean shouldNotRetry = client.hasOption("nocommretry");

    	// E.g. java.net.ConnectException: Connection refused: connect
    	// Wait a second and then allow a retry.
    	boolean connectionRefused = exception.toString().contains("java.net.ConnectException");

    	if (!shouldNotRetry && connectionRefused) {
    		// Retry once
        	client.getOut().println("Retry on communications error: " + exception.toString());
        	CliUtils.sleep(1000L);
    	} else {
    		if (client.getDebug()) {
    			exception.printStackTrace();
    		}
        	throw new ClientInvalidRequestException("Invalid request: " + exception.toString());
    	}
    }
    
    public static boolean isNulFileName(String filename) {
    	boolean result;
    	
    	// Support reference to nul / /dev/null as a file name
    	if (CliUtils.isWindows()) {
			// Windows matches "nul" in any case; elsewhere only the exact path "/dev/null"
			// matches.
			result = StringUtils.equalsIgnoreCase("nul", filename);
    	} else {
    		result = StringUtils.equals("/dev/null", filename);
    	}
    	return result;
    }
    
    
    /**
     * Get a text file as a string.  A leading byte order mark is skipped and CRLF line endings
     * are converted to LF.
     * @param textFile the text file.
     * @param encoding the text encoding of the file.
     * @param out verbose output stream, can be null.
     * @param debug debug output stream, can be null.
     * @return the text of a text file.
     * @throws ClientException thrown if any errors accessing the text file.
     */
    public static String getFileAsString(File textFile, String encoding, PrintStream out, PrintStream debug) throws ClientException {

        ByteOrderMark[] bom = new ByteOrderMark[] { ByteOrderMark.UTF_8, ByteOrderMark.UTF_16LE, ByteOrderMark.UTF_16BE, 
                ByteOrderMark.UTF_32LE, ByteOrderMark.UTF_32BE };

        StringBuilder inputBuilder = new StringBuilder();
        Reader streamReader = null;
        // Any of the listed byte order marks is skipped before decoding, whatever encoding is
        // passed.
        try (InputStream in = new BOMInputStream(new FileInputStream(textFile), bom)) {
            streamReader = CliUtils.getReader(in, encoding); 
            char[] buffer = new char[4096];
            int readCount;
            while ((readCount = streamReader.read(buffer)) >= 0) {
				inputBuilder.append(buffer, 0, readCount);
			}
        } catch (FileNotFoundException fnfe) {
            throw new ClientException(FileUtilities.getFileNotFoundError(textFile));
        } catch (IOException ioe) {
            if (debug != null) {
                ioe.printStackTrace(debug);
            }
            throw new ClientException(FileUtilities.getReadFileError(textFile, ioe));
        }

        String fileAsString = inputBuilder.toString();
        // Converted after the whole file is read, so a CRLF split across two buffer reads is still
        // caught. A lone CR is kept.
        fileAsString = fileAsString.replace("\r\n", "\n");

        return fileAsString;
    }
    
    /**
     * Get a input / output file as a byte array.
     *
     * @param file the file to read
     * @param out the out stream
     * @param err the err stream
     * @return the bytes from the file.
     * @throws ClientException error reading the file.
     */
    public static byte[] getFileAsBytes(File file, PrintStream out, PrintStream err) throws ClientException {
        byte[] bytes;
        if (file.exists()) {
            FileInputStream fileInputStream = null;

            try {
                fileInputStream = new FileInputStream(file);

                bytes = new byte[Long.valueOf(file.length()).intValue()];

                int bytesRead = fileInputStream.read(bytes);  // convert file into array of bytes
                if (out != null) {
                	out.println("File: '" + file.getAbsolutePath() + "' had " + bytesRead + " bytes read.");
                }
            } catch (IOException e) {
            	if (err != null) {
            		e.printStackTrace(err);
            	}
                throw new ClientException(FileUtilities.getReadFileError(file, e));
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (Exception e) {
                    	// Ignore close exception
                    }
                }
            }
        } else {
            throw new ClientException(FileUtilities.getFileNotFoundError(file));
        }
        return bytes;
    }
    
	/**
     * Write the input string to the input file.
     * @param string text to write
     * @param outputTextFile output file.
     * @param outputFileEncoding encoding to use for the output
     * @param doAppend file content
     * @throws ClientException thrown if error writing the file
     */
	public static void writeToFile(String string, String outputTextFile, String outputFileEncoding, boolean doAppend) throws ClientException {
	    File file = FileUtilities.getFile(outputTextFile);
		writeToFile(string, file, outputFileEncoding, doAppend);
	}
    
    /**
     * Write the input string to the input file.
     * @param string text to write
     * @param outputTextFile output file.
     * @param outputFileEncoding encoding to use for the output
     * @throws ClientException thrown if error writing the file
     */
    public static void writeToFile(String string, String outputTextFile, String outputFileEncoding) throws ClientException {
        File file = FileUtilities.getFile(outputTextFile);
        writeToFile(string, file, outputFileEncoding, false);
    }
    
    /**
     * Write the input string to the input file.
     * @param string text to write
     * @param outputFile output file.
     * @param outputFileEncoding encoding to use for the output
     * @param doAppend true to append
     * @throws ClientException thrown if error writing the file
     */
    public static void writeToFile(String string, File outputFile, String outputFileEncoding, boolean doAppend) throws ClientException {
    	
    	// Verify encoding
    	CliUtils.validateEncoding(outputFileEncoding);
    	
        try {
        	// Create the output file location and file.
            CliUtils.createParentDirectories(outputFile);
        	// createNewFile leaves an existing file untouched, so doAppend alone decides between
        	// appending and overwriting.
        	outputFile.createNewFile();

            OutputStream outputStream = new FileOutputStream(outputFile, doAppend);
            Closeable fileWriter = outputStream;
        	try {
	            Writer outputFileWriter = CliUtils.getWriter(outputStream, outputFileEncoding);
	            // Closing the writer instead of the raw stream lets buffered characters reach the
	            // file. Until the writer exists, the raw stream is the one closed.
	            fileWriter = outputFileWriter;
	            outputFileWriter.write(string);
        	} finally {
        		// Make sure to close
        		fileWriter.close();
        	}
        } catch (FileNotFoundException fnfe) {
            throw new ClientException("Unexpected exception: " + fnfe.toString());
        } catch (ClientException ce) {
            throw ce;
        } catch (Exception e) {
            throw new ClientException("Error writing to file: " + outputFile.getAbsoluteFile() + ". Exception is: " + e.toString());
        }
    }

	/**
	 * Write bytes to a file given by name.
	 * @param outputBytes the bytes to write
	 * @param fileName output file name (not null)
	 * @param mimeType the mime type.
	 * @param outputEncoding output encoding
	 * @throws ClientException thrown if error
	 */
	public static void writeToFile(byte[] outputBytes, String fileName, String mimeType, String outputEncoding) throws ClientException {
		writeToFile(outputBytes, FileUtilities.getFile(fileName), mimeType, outputEncoding);
	}
    
}
