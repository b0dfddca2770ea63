package com.fenvator.app.sharyshop.utils;

import android.annotation.SuppressLint;
import android.util.Base64;
import android.util.Pair;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/*
 * Helper for creating and validating salted PBKDF2 password hashes
 * */

public class PasswordHashHelper {
	
    /**
	 * Number of cryptographic iterations
	 */
	static final int NUM_ITERATIONS=2000;
	
	/**
	 * Random number generator used for creating salt
	 */
	@SuppressLint("TrulyRandom")
	private static final SecureRandom secRand = new SecureRandom();

	/** 
	 * This is a static helper class that should never be instantiated 
	 */
	private PasswordHashHelper() {}
	
	/**
	 * Generates the Password Hash and Salt in one go
	 * 
	 * @param inputPassword - password entered as a string by the user
	 * @return a pair whose first element is salt and second is password hash
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws IllegalArgumentException If the password is null, or length 0
	 */
	public static Pair<String, String> generatePasswordHash(String inputPassword) throws NoSuchAlgorithmException, InvalidKeySpecException, IllegalArgumentException {        
        //Create result pair and set it's salt to a new Base64 representation of a random salt
		byte[] salt=generateSalt();
        // The salt and hash are both stored as Base64 with NO_WRAP. validPasswordHash compares
        // hash strings exactly, so the hash encoding must not change.
        Pair<String, String> result=new Pair<String, String>(Base64.encodeToString(salt, Base64.NO_WRAP), generatePasswordHash(inputPassword, salt));
		
		return result;
	}

	/**
     * This function generates a secure hashed password from the salt and password provided
     * 
     * @param pass - password to hash
     * @param salt - salt bytes that were pre computed
     * @return A base64 representation of the hashed password
     * @throws NoSuchAlgorithmException - if any of the cryptographic algorithms are not supported (unusual!)
     * @throws InvalidKeySpecException - if the password length or salt length is invalid
	 * @throws IllegalArgumentException If the password is null, or length 0 or the salt is null or length 0
     */
    public static String generatePasswordHash(String pass, byte salt[]) throws NoSuchAlgorithmException, InvalidKeySpecException, IllegalArgumentException {
    	// An empty password or salt is rejected here, so validating an empty entered password
    	// throws instead of returning false. The hash is 160 bits (20 bytes), which is 28 Base64
    	// characters.
    	if (pass==null || pass.length()==0 || salt==null || salt.length==0) throw new IllegalArgumentException();
        //Create a pkc spec for input password with 2000 iterations and password hash length of 160 bits
        KeySpec kSpec = new PBEKeySpec(pass.toCharArray(), salt, NUM_ITERATIONS, 160);
          
        //Generate the hash using PBKDF2WithHmacSHA1 algorithm
        SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
          
        //Create a hash key from the original pass string
        Key key = f.generateSecret(kSpec);
      
        //Create the hashed password
        return Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP);
    }

	/**
	 * Creates a new random 20 byte salt from secRand
	 * 
	 * @return newly generated salt bytes
	 */
	public static byte[] generateSalt() {
		byte salt[]=null;
		
		//Ensure fixed to Android PRNG last security flaw
		PRNGFixes.apply();
		//Create new 20 length bare text salt
		salt=new byte[20];
		// The salt is 20 bytes, which is 28 Base64 characters once stored. Each call returns a
		// fresh salt, so the same password never hashes the same twice.
		secRand.nextBytes(salt);
		
		return salt;
	}
	
	/**
	 * Given a password and it's salt and hash both encoded in Base64 (NO_WRAP)
	 * computes if the password matches the hash
	 * 
	 * @param enteredPassword - password given to log in
	 * @param passwordSalt - salt value stored in database
	 * @param passwordHash - hashed password form of a password given earlier
	 * @return true if passes check, otherwise false
	 * @throws NoSuchAlgorithmException - if cryptography can't be used as it is not there
	 * @throws InvalidKeySpecException - if key length is wrong - indicates database corruption
	 */
	public static boolean validPasswordHash(String enteredPassword, String passwordSalt, String passwordHash) throws NoSuchAlgorithmException, InvalidKeySpecException, IllegalArgumentException {
		// Stored hashes were computed with NUM_ITERATIONS and a 160-bit length. Changing either
		// makes every existing hash fail to match.
		boolean isValid=false;
		
		//Make sure were not trying to validate with nulls (indicates faulty input or database)
		if (enteredPassword==null || passwordSalt==null || passwordHash==null) throw new IllegalArgumentException();
		
		//Decode the salt into bare bytes
		byte salt[]=Base64.decode(passwordSalt, Base64.DEFAULT);
		//Create the hash
		String computedPasswordHash=generatePasswordHash(enteredPassword, salt);

		//Check it matches the pre-cached hash
		isValid=passwordHash.equals(computedPasswordHash);

		// Base64.DEFAULT decoding accepts the NO_WRAP salt written by generatePasswordHash.
		return isValid;
	}



}
