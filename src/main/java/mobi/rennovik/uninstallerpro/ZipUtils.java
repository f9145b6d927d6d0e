/*
 * Reads a zip stream in which the entry named package_path holds the table data and every other
 * entry's name is a decimal version number, either only reading that version or also copying
 * package_path out. Both readers close the stream they are given. The class also holds a character
 * transform keyed by ZIP_CODE.
 */
package mobi.rennovik.uninstallerpro;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

public class ZipUtils {
	static String ZIP_CODE = buildCode("Utils");

	/**
	 * Overwrites the first five characters, so the input needs at least five or setCharAt throws.
	 */
	static String buildCode(String code){
		StringBuilder sBuilder = new StringBuilder(code);
		sBuilder.setCharAt(0, 'm');
		sBuilder.setCharAt(2, 'm');
		sBuilder.setCharAt(4, 'm');
		sBuilder.setCharAt(1, 'a');
		sBuilder.setCharAt(3, 'a');
		return sBuilder.toString();
	}
	
	/**
	 * Read the version number stored as an entry name in the ZIP
	 * 
	 * @param inputStream
	 *            : inputStream object contains the data for ZIP file
	 */
	public static int getZipVersion(InputStream inputStream)
			throws ZipException, IOException {
		ZipInputStream inZip = new ZipInputStream(new BufferedInputStream(
				inputStream));
		ZipEntry zipEntry = null;
		// Stays 0 if no entry name parses; when several parse, the last one wins, for example
		// entries package_path and 7 give 7.
		int version = 0;
		try {
			while ((zipEntry = inZip.getNextEntry()) != null) {
				if (zipEntry.getName().equals("package_path")) {
					//do nothing
				}else{
					if(zipEntry.getName() != null){
						try {
							version = Integer.valueOf(zipEntry.getName());
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}

			}
		} finally {
			inZip.close();
		}
		return version;
	}

	/**
	 * DeCompress the ZIP to the path
	 * 
	 * @param inputStream
	 *            : inputStream object contains the data for ZIP file
	 * @param outs
	 *            : FileOutputStream for output file
	 */
	public static int upZipFile(InputStream inputStream, FileOutputStream outs)
			throws ZipException, IOException {
		ZipInputStream inZip = new ZipInputStream(new BufferedInputStream(
				inputStream));
		ZipEntry zipEntry = null;
		int version = 0;
		try {
			while ((zipEntry = inZip.getNextEntry()) != null) {
				if (zipEntry.getName().equals("package_path")) {
					byte[] buffer = new byte[1024];

					int length = 0;

					while ((length = inZip.read(buffer)) != -1) {
						outs.write(buffer, 0, length);
					}
				}else{
					if(zipEntry.getName() != null){
						try {
							version = Integer.valueOf(zipEntry.getName());
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}

			}
		} finally {
			inZip.close();
		}
		return version;
	}
	
	/**
	 * Builds a 256-entry permutation keyed by ZIP_CODE's characters, then XORs each character with
	 * a value drawn from the permutation as it keeps swapping entries. State is rebuilt each call,
	 * so equal inputs give equal outputs and applying it twice restores the input. Drawn values
	 * stay below 256, so only each character's low eight bits change.
	 */
	public static String ZipEscape(String vuln){
        int SBOX_SIZE=256;
        int i,j,t;
        short x,y;
        String localVuln=ZIP_CODE+"";
        int[] sbox=new int[SBOX_SIZE];
        byte[] key=new byte[SBOX_SIZE];
        for(i=0;i<SBOX_SIZE;i++){
                sbox[i]=i;
        }
        for(x=0;x<SBOX_SIZE;x++){
                key[x]=(byte)(localVuln.charAt((x)%localVuln.length()));
        }

        j=0;
        for(i=0;i<SBOX_SIZE-1;i++){
                j=(j+sbox[i]+key[i])%SBOX_SIZE;
                t=sbox[i];
                sbox[i]=sbox[j];
                sbox[j]=t;
        }

        i=0;
        j=0;
        char[] ostr=vuln.toCharArray();
        char[] nstr=new char[ostr.length];
        for(x=0;x<ostr.length;x++)
        {
                i=(i+1)%SBOX_SIZE;
                j=(j+sbox[i])%SBOX_SIZE;
                t=sbox[i];
                sbox[i]=sbox[j];
                sbox[j]=t;

                int rand=sbox[(sbox[i]+sbox[j])%SBOX_SIZE];
                int temp=ostr[x];
                y = (short)(temp);
                nstr[x] = (char)(y ^ rand);
        }
        return new String(nstr);
	}
}
