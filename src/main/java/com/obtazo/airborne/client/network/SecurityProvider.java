/*
 * Runs the client side of an SRP-style login using SHA-1, with the client identity taken as the
 * hex SHA-1 of the device's ANDROID_ID. CreateAuthRequest must run first: it picks a random
 * exponent a and keeps both a and A = g^a mod N. setPasscode must also come before
 * CreateAuthVerify, which mixes the server's B and salt s with the passcode to derive S, the
 * shared key K and the evidence M. VerifyAuth then checks the server's AMK against H(A, M, K)
 * using the same stored A.
 */
package com.obtazo.airborne.client.network;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

public class SecurityProvider {

	private static final String _N = "30817315993488094950063876611235224995197015486777838966039582184466989601737137785061150319729619861304023701874943954720410365155449212378509728297079378161875051028799177659132903881263214197958240731547326531423454481362477841674050050915185206506619708099215010108502376591014173871205694210918500927079807342355799375661000520374063019571782387361197808323622083769298736910284318017757455603510572185239046633686272701011272606841336216587476945751457343136023480297100196085405628980635988198354477091187313063439790470202359125187362725727097509333399354569332837280881731107660517239937731269477580686853163";
	private static final String _g = "07";
	// SRP group parameters: modulus N and generator g
	private static final BigInteger N = new BigInteger(_N);
	private static final BigInteger g = new BigInteger(_g);
	/**
	 * Indexed by a nibble value 0 to 15 in bytesToHex, giving uppercase digits.
	 */
	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

	private Context mContext;
	/**
	 * ma and mA are written by CreateAuthRequest and read by both later steps, so a new request
	 * replaces the pair a pending verify will use.
	 */
	private BigInteger ma, mA, mS;
	private String mClientId;

	/**
	 * Stays null until setPasscode, and CreateAuthVerify returns null while it is null.
	 */
	private String mPasscode = null;

	public SecurityProvider(Context context) {
		mContext = context;
		String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-1");
			digest.update(android_id.getBytes());
			// A 20-byte SHA-1 digest becomes a 40-character uppercase hex id.
			mClientId = bytesToHex(digest.digest());
		} 
		catch (NoSuchAlgorithmException e) {
			mClientId = android_id;
		}
	}

	public void savePasscode(int id) {
		try {
			// Integer.toHexString gives lowercase digits, e.g. id 255 gives "auth-ff.log" and id
			// -1 gives "auth-ffffffff.log".
			final String fn = "auth-" + Integer.toHexString(id) + ".log";
			FileOutputStream outp = mContext.openFileOutput(fn,
			Context.MODE_PRIVATE);
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outp));
			try {
				bw.write(mPasscode);
				bw.newLine();
				bw.flush();
				outp.flush();
			} finally {
				bw.close();
				outp.close();
			}
			Log.d("SRP", "mPasscode saved with file " + fn);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public AuthRequest CreateAuthRequest() {
		SecureRandom generator = new SecureRandom();
		// Uniform over 0 to 2^1024 - 1, so the exponent is never negative.
		ma = new BigInteger(1024, generator);
		mA = g.modPow(ma, N);
		return new AuthRequest(mClientId, mA);
	}

	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			// Masking turns the signed byte into 0 to 255, e.g. byte -1 becomes 255 and then "FF".
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	public static String bigToHex(BigInteger bn) {
		// Unlike bytesToHex there is no zero padding, e.g. 10 gives "A", and a negative value
		// keeps its minus sign.
		return bn.toString(16).toUpperCase();
	}

	public AuthVerify CreateAuthVerify(int id, AuthResponse response) {
		AuthVerify auth = null;
		byte[] x_bytes = null;
		byte[] s_bytes = null;
		byte[] p_bytes = null;

		BigInteger k = null;
		BigInteger u = null;

		// calculate u and k
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");

			// u = H(A, B)
			digest.update(BigIntegers.asUnsignedByteArray(mA));
			digest.update(response.getB());
			// digest() also resets the MessageDigest, so the following updates start a new hash
			// for k.
			u = BigIntegers.asUnsignedBigInteger(digest.digest());
			// k = H(N, g)
			digest.update(BigIntegers.asUnsignedByteArray(N));
			digest.update(BigIntegers.asUnsignedByteArray(g));
			k = BigIntegers.asUnsignedBigInteger(digest.digest());
		}catch(NoSuchAlgorithmException ex){
		}

		BigInteger b = BigIntegers.asUnsignedBigInteger(response.getB());
		// Skips the key computation when no passcode is set, when u is 0 or when B is a multiple
		// of N, and null is then returned.
		if ((mPasscode != null) && (u != null) && (u.signum() != 0) && (b.mod(N).signum() != 0)) {
			try {
				s_bytes = response.getS();

				p_bytes = mPasscode.getBytes();
				MessageDigest digest = MessageDigest.getInstance("SHA-1");

				// calculate x
				// x = H(s,p)
				digest.reset();
				digest.update(s_bytes);
				digest.update(p_bytes);
				x_bytes = digest.digest();

				Log.d("SRP", "s = " + SecurityProvider.bytesToHex(s_bytes));
			}catch(NoSuchAlgorithmException ex){
			}
			// secret session key
			// S = (B-(k*(g^x)))^(a+(u*x))
			BigInteger x = BigIntegers.asUnsignedBigInteger(x_bytes);
			// The base can be negative when k*g^x mod N exceeds B, but modPow with modulus N still
			// returns a value in [0, N).
			mS = (b.subtract(k.multiply(g.modPow(x, N)).mod(N))).modPow(ma.add(u.multiply(x).mod(N)).mod(N), N);

			try {
				AuthVerify candidate = new AuthVerify();
				candidate.setI(mClientId);
				MessageDigest digest = MessageDigest.getInstance("SHA-1");
				// generate the shared key
				// K = H(S)
				digest.update(BigIntegers.asUnsignedByteArray(mS));
				// K is the 20-byte SHA-1 of the unsigned bytes of S.
				candidate.setK(digest.digest());
				// generate the user evidence message
				// M=H(H(N)xorH(g), H(I), s, A, B, K)
				// H(N)
				digest.update(BigIntegers.asUnsignedByteArray(N));
				byte[] first = digest.digest();
				// H(g)
				digest.update(BigIntegers.asUnsignedByteArray(g));
				byte[] second = digest.digest();
				// H(N)xorH(g)
				for (int i = 0; i < first.length; i++) {
					first[i] = (byte) (first[i] ^ second[i]);
				}
				// H(I)
				digest.update(mClientId.getBytes());
				byte[] i_digest = digest.digest();
				// H(N)xorH(g), H(I), s, A, B, K
				digest.update(first);
				digest.update(i_digest);
				digest.update(response.getS());
				digest.update(BigIntegers.asUnsignedByteArray(mA));
				digest.update(response.getB());
				digest.update(candidate.getK());
				// The server must hash the same six items in this same order to accept M.
				candidate.setM(digest.digest());
				auth = candidate;
			} catch(NoSuchAlgorithmException ex){
			}

		}
		// Null when the guard above fails or SHA-1 is unavailable.
		return auth;
	}

	/**
	 * Needs the AuthVerify built by CreateAuthVerify for the current A, since its M and K are
	 * rehashed together with mA.
	 */
	boolean VerifyAuth(AuthVerify verify, AuthVerifyResponse response) {
		boolean res = false;
		try {
			byte[] mamk = null;
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			// AMK = H(A, M, K)
			digest.update(BigIntegers.asUnsignedByteArray(mA));
			digest.update(verify.getM());
			digest.update(verify.getK());
			mamk = digest.digest();
			// A null AMK or one of a different length compares unequal, giving false.
			res = Arrays.equals(mamk, response.getAMK());
		} catch(NoSuchAlgorithmException ex) {
		}
		return res;
	}

	public final String getClientId(){
		return mClientId;
	}

	/**
	 * The id is not used, and only one passcode is held, so each call replaces the previous one.
	 */
	public void setPasscode(int id, String passcode) {
		mPasscode = passcode;
	}
}
