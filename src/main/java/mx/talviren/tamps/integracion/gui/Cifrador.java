/*
 * Wraps one static TClient shared by every Cifrador instance and forwards each call to it.
 * Passwords are turned into char arrays and progress goes to System.out. The file-based methods
 * also return the path of the output they expect TClient to have written, built from the output
 * directory and the input name.
 */
package mx.talviren.tamps.integracion.gui;

import Communication.Stats;

import idalauncher.ByteArrayInOutputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import mx.talviren.tamps.client.TClient;

public class Cifrador {

	/**
	 * Static, so every instance makes its calls through this one client.
	 */
	private static final TClient c = new TClient();
	public String policies;

	public Cifrador() {
	}
	
	public static void main(String ...args) throws Exception {
	}
	

	public void sign(String fppca, Integer validez, String alias,String pass, String fcsr, String dname, String dout) throws Exception{
		c.doSign(fppca, alias, pass.toCharArray(), fcsr, dname, validez.toString(), dout, System.out);
	}

	public void importCert(String alias, String keypath, String pass, String cacert, String  usercert) throws Exception{
		c.doImportCert(keypath, alias, pass.toCharArray(), cacert, usercert, System.out);
	}
	
	public void exportPublicCert(String fkeyring, String alias, String pass, String dzpublic) throws IOException, Exception {
		c.doExportPublicCert(fkeyring, alias, pass.toCharArray(), dzpublic);
	}
	
	public void keyGen(String us, String pa, String kdir, String dname) throws Exception {
		this.createIfNotExist(kdir);
		c.doKeyGen(us, pa.toCharArray(), kdir, dname, System.out);
	}
	public void keyGen(String us, String pa, String kdir) throws Exception {
		this.createIfNotExist(kdir);
		// Uses a fixed placeholder distinguished name when none is given.
		c.doKeyGen(us, pa.toCharArray(), kdir, "CN=Temporal until Certification", System.out);
	}

	/**
	 * oName must contain a dot, or substring throws; for "data.txt" and dout "out" the result is
	 * "<abs out>/data.tar.gz".
	 */
	public String decryptFile(InputStream file, String fabekey, String dout, String oName, Stats st){
		String gzipName = oName.substring(0,oName.lastIndexOf("."))+ ".tar.gz.zip";
		TClient.doDecrypt2(file, oName, fabekey, dout, System.out,st);
		return new File(dout).getAbsolutePath() + File.separator + gzipName.replace(".zip","");
	}

	public ByteArrayInOutputStream encryptFile(InputStream file, String fileName, long size, String policies, String fkeyring, String pass, Stats st) throws UnsupportedEncodingException{
		// Empty byte arrays and null fill the remaining TClient arguments.
		return TClient.doCrypt2(file,fileName,size, fkeyring, pass.toCharArray(),policies,"".getBytes("UTF-8"), "".getBytes("UTF-8"), null,System.out,st);
	}

	public ByteArrayInputStream decryptFile2(ByteArrayInputStream inFile, String fabekey, String dout, String oName, Stats st){
		return TClient.doDecrypt2(inFile, oName, fabekey, dout, System.out,st);
	}

	public String decryptFile(String file, String fabekey, String dout, String oName, Stats st){
		String gzipName = oName.substring(0,oName.lastIndexOf("."))+ ".tar.gz.zip";
		c.doDecrypt(file, fabekey, dout, oName, System.out,st);
		return new File(dout).getAbsolutePath() + File.separator + gzipName.replace(".zip","");
	}

	public String encryptFile(String file, String policies, String fkeyring, String pass, String dout, Stats st) throws UnsupportedEncodingException{
		c.doCrypt(file, fkeyring, pass.toCharArray(), policies, "".getBytes("UTF-8"), "".getBytes("UTF-8"), dout, System.out,st);
		// For file "a/b.txt" and dout "out" this returns "<abs out>/b.txt.zip".
		return new File(dout).getAbsolutePath() + File.separator + new File(file).getName() + ".zip";
	}

	/**
	 * The keyring file name must contain a dot, or the returned path cannot be built and substring
	 * throws.
	 */
	public String genPrivateKeys(String fkeyring, String attributes, String fzcer, String dout) throws Exception {
		c.doGenPrivAbe(fkeyring, attributes, fzcer, dout, System.out);
		String keyName = new File(fkeyring).getName();
		// The file doGenPrivAbe wrote: dout joined to the keyring name minus its last extension.
		// With dout "./" and keyring "alice.ks" this gives "<cwd>/./alice.abe.priv.ciph".
		return new File(dout + keyName.substring(0,keyName.lastIndexOf("."))+ ".abe.priv.ciph").getAbsolutePath();
	}

	public void getPrivateABE(String fkeyring, String alias, String pass, String fabekey) throws IOException, Exception{
		c.doGetPrivateABE(fkeyring, alias, pass.toCharArray(), fabekey);
	}

	private void createIfNotExist(String dir) {
		//Crear directorios

		File nDir = new File(dir);

		// mkdirs also creates missing parent directories; its result is not checked.
		if(!nDir.exists())
			nDir.mkdirs();

	}

}
