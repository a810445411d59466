package nxd.misc;

import java.io.File;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * Password-protected zip files of one file each, as the built-in list is exported and imported.
 */
public class ZipUtil {

	/** Writes src into the new archive dst, encrypted with the password. */
	public static void zip(String src, String dst, String password) throws ZipException {
		ZipParameters params = new ZipParameters();
		params.setEncryptFiles(true);
		// ZIP_STANDARD encryption. unzip() reads the archive back with the same password.
		params.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
		try (ZipFile zip = new ZipFile(dst, password.toCharArray())) {
			zip.addFile(new File(src), params);
		} catch (ZipException e) {
			// ZipException passes through unchanged. Anything else, such as a failure on close, is
			// wrapped, so callers handle a single type.
			throw e;
		} catch (Exception e) {
			throw new ZipException(e);
		}
	}

	/** Extracts the archive next to itself and returns the path of the (first) file in it. */
	public static String unzip(String path, String password) throws ZipException {
		// The absolute path gives a bare file name a parent folder.
		File dir = new File(path).getAbsoluteFile().getParentFile();
		try (ZipFile zip = new ZipFile(path, password.toCharArray())) {
			zip.extractAll(dir.getPath());
			// Only the first entry's path is returned, though every entry is extracted. An empty
			// archive fails in get(0), and that failure reaches the caller as a ZipException.
			return new File(dir, zip.getFileHeaders().get(0).getFileName()).getPath();
		} catch (ZipException e) {
			throw e;
		} catch (Exception e) {
			throw new ZipException(e);
		}
	}
}
