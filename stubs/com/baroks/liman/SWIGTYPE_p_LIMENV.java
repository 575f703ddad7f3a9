/*
 * Working replacement of the license library that the samples call:
 * an environment, holding the RSA keys read into it.
 */
package com.baroks.liman;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;

public class SWIGTYPE_p_LIMENV
{
    PublicKey publicKey;
    PrivateKey privateKey;
    BigInteger p, q;
}
