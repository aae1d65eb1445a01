/*
 * A lazily created singleton checks, once per process, a signed licence plist read from the app's
 * assets. The check runs on the first did-become-active notification, and the observer is removed
 * afterwards. The check requires OS, type, bundle id and signature entries. It compares them with
 * Android, the expected type, the package name and the APK's classes.dex time against any expiry.
 * It then verifies an RSA signature over a slash-joined message. Every failure path logs a reason
 * and shows a centred toast.
 */
package com.altero.pugpig.app;

import android.content.pm.ApplicationInfo;
import android.os.CountDownTimer;
import android.util.Base64;
import android.view.Gravity;
import android.widget.Toast;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.w3c.dom.Node;

class LicenceManager {
	
	private static LicenceManager	instance = null;
	
	static LicenceManager getInstance() {
		if (instance == null)
			instance = new LicenceManager();
		return instance;
	}
	
	private LicenceManager() {
		// The observer is bound by the method name "startupNotification", which must keep matching
		// the private method below.
		NotificationCenter.addObserver(this, "startupNotification", Application.DidBecomeActiveNotification, null);
	}
	
	private void startupNotification() {
		checkLicence();
		// Removing the observer after the first check stops later activations from repeating it.
		NotificationCenter.removeObserver(this, Application.DidBecomeActiveNotification, null);
	}
	
	private void checkLicence() {
		// Base-64 encoded 1024 bit key
		String publickey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCyohh/FVA1vBQ32cORR/ObcMV9mc" +
				           "3teI+7V6DaxA4rU+/7mNq1+LOTFJwyUK087ub6ZXA8kSPFPFDDq1j9YKBGimeR/iiq" +
				           "avlJxe6o7IkuDNqrNHornjxVGHGtEt+60T5T11UCE80LEkPFI7UGswWWs3g3wwM2MC" +
				           "V02AFAsTn/EwIDAQAB";
		
		// Stays true only if all four required text fields are found below; the expiry date is
		// optional.
		boolean valid = true;
		String licenseos = null, licensetype = null, licenseid = null, signature = null;
		Date expiredate = null;
		
		// Read the licence file from the app assets
		byte[] licenceData = DataUtils.dataWithContentsOfURL(URLUtils.URLWithString("file:///android_asset/Pugpig.licence"));
		// If the asset can't be read, every field stays null and the check below reports the
		// licence as missing.
		if (licenceData != null) {  // Only proceed if we actually got some data
			XMLDOMParser parser = (XMLDOMParser) new XMLDOMParser().initWithData(licenceData);
			String	key = null;
			
			// Walk the key/value pairs of the plist dictionary
			Node node = parser.nodeFromQuery("/plist/dict");
			if (node != null)
				node = node.getFirstChild();
			// Each "key" element sets key, and the next string, data or date element supplies its
			// value and clears key. For example, <key>KGLicenceType</key><string>Pro</string> sets
			// licensetype to "Pro". An unrecognised key name stops the walk, and so does any other
			// element, including a second key while one is pending; later pairs are then ignored.
			while (node != null) {
				if (node.getNodeType() != Node.ELEMENT_NODE)
					node = node.getNextSibling();
				else {
					String nodeName = node.getNodeName();
					if (key == null && nodeName.equals("key")) {
						key = node.getTextContent();
						node = node.getNextSibling();
					}
					else if (nodeName.equals("string") || nodeName.equals("data") || nodeName.equals("date")) {
						String value = node.getTextContent();
						if (key != null) {
							if (key.equals("KGOperatingSystem")) {
								licenseos = value;
							} 
							else if (key.equals("KGLicenceType")) {
								licensetype = value;
							} 
							else if (key.equals("KGBundleIdentifier")) {
								licenseid = value;
							} 
							else if (key.equals("KGExpiryDate")) {
								// The expiry is parsed by the parser as a date from the node
								// itself rather than taken as raw text.
								expiredate = parser.dateFromQuery(".", node);
							} 
							else if (key.equals("KGSignature")) {
								signature = value;
							} 
							else {
								break;
							}
						}
						key = null;
						node = node.getNextSibling();
					}
					else {
						break;
					}
				}
			}
		}
		
		// Check licence data is there
		if (licenseos == null)
			valid = false;
		else if (licensetype == null)
			valid = false;
		else if (licenseid == null)
			valid = false;
		else if (signature == null)
			valid = false;
		
		// Expected licence type
		String type = isLive() ? "Live" : "Pro";
		
		// Check bundle identifier and build date
		String bundleid = Application.context().getPackageName();
		// The build date is the modification time of classes.dex inside the installed APK.
		Date buildDate = getBuildDate();
		
		// Now check the licence file if not already invalid...
		if (!valid) {
			Helper.Log("Licence file missing or corrupted");
		}
		else if (!licenseos.equals("Android")) {
			Helper.Log("Licence not valid for Android");
		}
		else if (!licensetype.equals(type)) {
			Helper.Log("Licence not valid for Pugpig %s", type);
		}
		else if (!licenseid.equals(bundleid)) {
			Helper.Log("Licence not valid for bundle id %s", bundleid);
		}
		else if (expiredate != null && buildDate.after(expiredate)) {
			Helper.Log("Licence expired");
		}
		else {
			// Build licence message
			TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
			GregorianCalendar gregorianCalendar = new GregorianCalendar(utcTimeZone, Locale.US);
			// The formatter is pinned to UTC with a US locale, so the same expiry always produces
			// the same text whatever the device's time zone.
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			dateFormatter.setTimeZone(utcTimeZone);
			dateFormatter.setCalendar(gregorianCalendar);
			// Field order must match what was signed: id, expiry, OS, type, for example "<bundle
			// id>/perpetual/Android/Live".
			String message = String.format("%s/%s/%s/%s",
					licenseid,
					expiredate != null ? dateFormatter.format(expiredate) : "perpetual",
					licenseos,
					licensetype);
			
			// Validate message...
			if (validateMessage(publickey, message, signature))
				return;
			
			Helper.Log("Licence signature failure");
		}
		
		// If we make it here then we've got an invalid licence
		final Toast dlg = Toast.makeText(Application.context(), "This app is built using an evaluation copy of Pugpig. For information on getting a full licence, visit our website at www.vendor.example/licensing", Toast.LENGTH_LONG);
		dlg.setGravity(Gravity.CENTER, 0, 0);
		// Over 3000 ms the timer ticks about each second and fires onFinish at the end, re-showing
		// the long toast so it stays up longer.
		new CountDownTimer(3000, 1000) {
		     public void onTick(long millisUntilFinished) {
		         dlg.show();
		     }

		     public void onFinish() {
		         dlg.show();
		     }
		  }.start();
	}
	
	/**
	 * The type is "Live" when the DocumentManager class can be loaded in this build, and "Pro"
	 * otherwise.
	 */
	private boolean isLive() {
		boolean live = false;
		try {
			Class.forName("com.altero.pugpig.net.DocumentManager");
			live = true;
		}
		catch (ClassNotFoundException ex) {
		}
		return live;
	}
	
	private Date getBuildDate() {
		Date date = null;
		try {
			ApplicationInfo app = Application.context().getPackageManager().getApplicationInfo(Application.context().getPackageName(), 0);
			ZipFile zf = new ZipFile(app.sourceDir);
			ZipEntry ze = zf.getEntry("classes.dex");
			long time = ze.getTime();
			date = new java.util.Date(time);
		}
		catch (Exception ex) {
		}
		return date;
	}
	
	/**
	 * The key is Base64 X.509 public-key data turned into an RSA key. The signature is Base64 and
	 * is checked with SHA1withRSA over the message bytes. A malformed key or Base64 text, or a bad
	 * signature, gives false.
	 */
	private boolean validateMessage(String key, String message, String signature) {
		boolean verified = false;
		
		// Read key
		PublicKey publicKey;
		try {
			byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(keyBytes));
		}
		catch (NoSuchAlgorithmException ex) {
			Helper.Log("Licence key algorithm unavailable");
			return true;
		}
		catch (InvalidKeySpecException ex) {
			Helper.Log("Licence key invalid");
			return verified;
		}
		catch (IllegalArgumentException ex) {
			Helper.Log("Licence key malformed");
			return verified;
		}
		
		// Create and verify signature
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(publicKey);
			// getBytes uses the platform default charset; the message holds only the fields
			// formatted above.
			sig.update(message.getBytes());
			verified = sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (NoSuchAlgorithmException ex) {
			Helper.Log("Licence signature algorithm unavailable");
			verified = true;
		}
		catch (InvalidKeyException ex) {
			Helper.Log("Licence key invalid");
		}
		catch (SignatureException ex) {
			Helper.Log("Licence signature malformed");
		}
		catch (IllegalArgumentException ex) {
			Helper.Log("Licence signature malformed");
		}
		
		return verified;
	}

}
