/*
 * Extracts zip archives into one directory, computes hex message digests of files, asset files or
 * streams, copies and lists bundled assets, and reads text files. unZip checks the archive path
 * and then each entry's resolved destination against the extraction directory with
 * ensureZipPathSafety, recording every file it opens so a failure can delete them. The hash
 * helpers open a stream from a file path or an AssetManager and pass it to getHash(InputStream,
 * String). Errors are logged through Consts.saveException and returned as false, null or the text
 * read so far, never thrown.
 */
package jp.co.obraria.android.lib.social.file;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.social.Consts;

/**
 * Utils
 */
public class Utils {

	/**
	 * Unzips the file into the extract path.
	 *
	 * @param fileName the file name
	 * @param extractPath the path to extract
	 * @return true on success, otherwise false
	 */
	public static boolean unZip(String fileName, String extractPath) {

		// Destination paths opened by this call, so cleanup deletes only what this extraction
		// wrote.
		List<String> files = new ArrayList<String>();

		try {
			// The archive path is built without a separator, so extractPath is expected to end
			// with one: "/data/x/" + "a.zip" gives "/data/x/a.zip".
			if(!ensureZipPathSafety(extractPath + fileName, extractPath)) {
				// Returns before any output is opened, so there is nothing to delete.
				DLog.w(Consts.TAG, "Utils#unZip() zipfile or extractPath is unsafe Path.");
				return false;
			}
			ZipInputStream zipInput = new ZipInputStream(new BufferedInputStream(new FileInputStream(extractPath + fileName)));
			ZipEntry zipEntry = null;
			while ((zipEntry = zipInput.getNextEntry()) != null) {
				// Entries whose names contain these patterns are skipped without being written;
				// getNextEntry moves past them.
				if (zipEntry.getName().matches(".*__MACOSX.*") || zipEntry.getName().matches(".*.DS_Store.*")) {
					continue;
				}

				// Directory entries produce no output.
				if (!zipEntry.isDirectory()) {
					int BUFFER = 8192;
					String fname = zipEntry.getName();
					// Only the last path segment is kept, so "pack/a.png" becomes "a.png" and
					// every file lands directly in extractPath; directory entries are never
					// created.
					if (fname.matches(".*/.*")) {
						String[] split = fname.split("/");
						fname = split[split.length - 1];
					}
					//canonicalPathを取得
					String dstfile = extractPath + File.separator + fname;
					// Canonicalizing resolves "." and "..", so an entry named ".." under "/data/x"
					// becomes "/data", fails the check below, and the files already written are
					// deleted.
					dstfile = new File(dstfile).getCanonicalPath();
					if (!ensureZipPathSafety(dstfile, extractPath)) {
						DLog.w(Consts.TAG, "Utils#unZip() zip entry is unsafe Path.");
						zipInput.close();
						deleteFiles(files);
						return false;
					}

					// An existing file is overwritten, and when two entries share a last segment
					// the later one wins.
					BufferedOutputStream bufferedOutput = new BufferedOutputStream(new FileOutputStream(dstfile));
					// Recorded as soon as it is opened, so a failed copy is removed by the cleanup on
					// failure too.
					files.add(dstfile);
					byte data[] = new byte[BUFFER];
					int count;
					// read returns -1 at the end of the current entry, not of the whole archive.
					while ((count = zipInput.read(data)) != -1) {
						bufferedOutput.write(data, 0, count);
					}

					bufferedOutput.flush();
					bufferedOutput.close();
				}

				zipInput.closeEntry();
			}

			zipInput.close();

		} catch (FileNotFoundException e) {
			Consts.saveException(Consts.TAG, "Utils#unZip() FileNotFoundException", e);
			deleteFiles(files);
			return false;
		} catch (IOException e) {
			Consts.saveException(Consts.TAG, "Utils#unZip() IOException", e);
			deleteFiles(files);
			return false;
		}

		return true;
	}

    /**
     * Results of delete are ignored, so a file that cannot be removed stays without notice.
     */
    private static void deleteFiles(List<String> files) {
        for (String file : files) {
            new File(file).delete();
        }
    }

    /**
     * Returns the SHA-1 hash of the specified filename in the HEX String.
     */
    public static String getSha1Hash(String filename) {

        // Returns null if the file cannot be opened or read.
        return getHash(filename, "SHA-1");

    }

    /**
     * Returns the SHA-1 hash of the specified assets filename in the HEX String.
     */
    public static String getSha1HashFromAssets(AssetManager assets, String filename) {

        return getHashFromAssets(assets, filename, "SHA-1");

    }

    /**
     * Returns the SHA-1 / 256 / 384 / 512 hash of the specified assets filename in the HEX String.
     */
    public static String getHashFromAssets(AssetManager assets, String filename, String type) {

        // A missing asset is logged and yields null before any hashing is attempted.
        InputStream in = null;
        try {
            in = assets.open(filename);

        } catch (IOException e) {
            Consts.saveException(Consts.TAG, "Utils#getHashFromAssets() IOException", e);
            return null;
        }

        return getHash(in, type);

    }

	/**
	 * Returns the SHA-1 / 256 / 384 / 512 hash of the specified filename hash in the HEX String.
	 */
	public static String getHash(String filename, String type) {

		// A missing or unreadable file is logged and yields null.
		InputStream in;
		try {
			in = new FileInputStream(filename);

		} catch (IOException e) {
			Consts.saveException(Consts.TAG, "Utils#getHash() IOException", e);
			return null;
		}

		return getHash(in, type);

	}
	/**
	 * Returns the SHA-1 / 256 / 384 / 512 hash of the specified inputStream in the HEX String.
	 */
	public static String getHash(InputStream in, String type) {
		
		DigestInputStream dis = null;
		String ret = null;

		try {
			// type goes straight to MessageDigest, so names such as "SHA-256" work; an unknown
			// name leaves ret null.
			MessageDigest md = MessageDigest.getInstance(type);
			dis = new DigestInputStream(new BufferedInputStream(in), md);
			// DigestInputStream feeds every byte read into md, so the loop below only drains the
			// stream and throws the buffer contents away.
			byte[] buf = new byte[8192];

			while(dis.read(buf) != -1);

			byte[] digest = md.digest();
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < digest.length; i++) {
				// Bytes are signed: 0xAB arrives as -85, adding 256 gives 171 and "ab"; 0x05 gives
				// "5", padded to "05", so SHA-1 yields 40 lowercase hex characters.
				int v = digest[i];
				if (v < 0) {
					v += 256;
				}
				String s = Integer.toHexString(v);
				if (v < 16) {
					s = "0" + s;
				}
				builder.append(s);
			}
			ret = builder.toString();

		} catch (NoSuchAlgorithmException e) {
			Consts.saveException(Consts.TAG, "Utils#getHash() NoSuchAlgorithmException", e);

		} catch (FileNotFoundException e) {
			Consts.saveException(Consts.TAG, "Utils#getHash() FileNotFoundException", e);

		} catch (IOException e) {
			Consts.saveException(Consts.TAG, "Utils#getHash() IOException", e);

		} catch (Exception e) {
			Consts.saveException(Consts.TAG, "Utils#getHash() Exception", e);

		} finally {
			// Closing the digest stream also closes the wrapped input stream.
			try {
				if (dis != null) {
					dis.close();
				}
			} catch (IOException e) {
				Consts.saveException(Consts.TAG, "Utils#getHash() IOException2", e);
			}
		}

		return ret;

	}
	
	/**
	 * Returns the asset names directly under path, or null if listing fails.
	 */
	static String[] getAssetsFiles(Context context, String path) {

		AssetManager am = context.getResources().getAssets();
		String[] files = null;

		try {
			files = am.list(path); // ex:website1

		} catch (IOException e) {
			Consts.saveException(Consts.TAG, "Utils#getAssetsFiles() IOException", e);
		}

		return files;
	}
	
	/**
	 * Copies the asset at path/filename to localPath + filename, so localPath needs a trailing
	 * separator; an existing file is overwritten.
	 */
	static boolean copyAssetsFile(Context context, AssetManager am, String path, String filename, String localPath) {
		
		InputStream is = null;
		OutputStream os = null;
		
		try {			
			is = am.open(path + File.separator + filename);
			os = new FileOutputStream(localPath+filename);
		
			byte[] data = new byte[2048];
			int read = 0;
			while ((read = is.read(data)) != -1) {
				os.write(data, 0, read);
			}
		
		} catch (FileNotFoundException e) {
			Consts.saveException(Consts.TAG, "Utils#copyAssetsFile() FileNotFoundException", e);
			return false;
			
		} catch (IOException e) {
			Consts.saveException(Consts.TAG, "Utils#copyAssetsFile() IOException", e);
			return false;
			
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				Consts.saveException(Consts.TAG, "Utils#copyAssetsFile() IOException2", e);
			}
		}
		
		// Reached only after the whole asset has been copied.
		return true;
	}
	
	/**
	 * get result from file
	 * 
	 * @param filename
	 * @return result from file
	 */
	public static String getFileContents(String filename) {

		// A missing file yields an empty string, not null.
		String ret = "";

		boolean result = new File(filename).exists();
		if (result != true)
			return ret;

		try {
			FileInputStream fis = new FileInputStream(filename);
			InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
			BufferedReader br = new BufferedReader(isr);

			String tmp = "";
			while ((tmp = br.readLine()) != null) {
				// Every line gets "\r\n" whatever its original ending, so "a\nb" becomes
				// "a\r\nb\r\n".
				ret += tmp + "\r\n";
			}

			br.close();
			isr.close();
			fis.close();

		} catch (FileNotFoundException e) {
			// After a failure the lines read so far are returned.
			Consts.saveException(Consts.TAG, "Utils#getFileContents() FileNotFoundException", e);

		} catch (UnsupportedEncodingException e) {
			Consts.saveException(Consts.TAG, "Utils#getFileContents() UnsupportedEncodingException", e);

		} catch (IOException e) {
			Consts.saveException(Consts.TAG, "Utils#getFileContents() IOException", e);

		}

		return ret;
	}

	/**
	 * ensure zippath's safety.
	 *
	 * @param zipFilePath zip File path(ExtractPath + fileName)
	 * @param extractPath
	 * @return safe->true, otherwise false.
	 */
	public static boolean ensureZipPathSafety(String zipFilePath, String extractPath){
		boolean isSuccess = false;
		try {
			// Both paths are canonicalized before comparing, so "/data/x/../y.zip" becomes
			// "/data/y.zip", does not start with "/data/x", and is rejected.
			String zipFileCanonicalPath = new File(zipFilePath).getCanonicalPath();
			String extractCanonicalPath = new File(extractPath).getCanonicalPath();

			if (zipFileCanonicalPath.startsWith(extractCanonicalPath) == true) {
				isSuccess = true;
			} else {
				DLog.w(Consts.TAG, "Utils#ensureZipPathSafety() zipFilePath is not safety.");
			}
		} catch (IOException e) {
			Consts.saveException(Consts.TAG, "Utils#ensureZipPathSafety() IOException", e);
		} catch (SecurityException e) {
			Consts.saveException(Consts.TAG, "Utils#ensureZipPathSafety() SecurityException", e);
		}
		// False also when either path cannot be canonicalized.
		return isSuccess;
	}
}
