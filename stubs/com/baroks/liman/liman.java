/*
 * Working replacement of the license library that the samples call: its constants
 * and the static lim_* functions, with RSA keys and signatures from java.security.
 */
package com.baroks.liman;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class liman
{
    public static final int LIM_OK = 0;
    public static final int LIMERR_NOT_SUPPORTED = 1;
    public static final int LIMERR_INVALID_PRODUCT_CODE = 2;
    public static final int LIMERR_INVALID_PLATFORM = 3;
    private static final int LIMERR_FILE = 4;
    private static final int LIMERR_NO_KEY = 5;
    private static final int LIMERR_NOT_VERIFIED = 6;
    private static final int LIMERR_BAD_LICENSE = 7;
    private static final int LIMERR_NOT_BMP = 8;
    private static final int LIMERR_TOO_LONG = 9;
    private static final int LIMERR_NO_TEXT = 10;
    private static final int LIMERR_NO_ADAPTER = 11;
    private static final String[] MESSAGES = {
        "ok", "feature is not supported by the license", "invalid product code", "invalid platform",
        "cannot read or write the file", "no valid RSA key", "license key does not match the license",
        "malformed license file", "not a BMP file", "text does not fit in the bitmap",
        "no text hidden in the bitmap", "no network adapter with a hardware address" };

    public static final int LIMPAR_NONE = 0;
    public static final int LIMPLAT_WIN32X86 = 1;
    public static final int LIMSIZE_DEMO = 2;
    public static final int LIMSIZE_STANDARD = 3;
    public static final int LIMTYPE_EDUCATIONAL = 4;

    public static final int LIMOPT_FEATURE_0 = 1;
    public static final int LIMOPT_FEATURE_1 = 2;
    public static final int LIMOPT_FEATURE_2 = 4;
    public static final int LIMOPT_FEATURE_3 = 8;
    public static final int LIMOPT_FEATURE_4 = 16;
    public static final int LIMOPT_FEATURE_5 = 32;
    public static final int LIMOPT_FEATURE_6 = 64;
    public static final int LIMOPT_FEATURE_7 = 128;

    private static final int[] VERSION = { 1, 0, 0, 0 };
    private static final HexFormat HEX = HexFormat.of();
    /* what /proc/cpuinfo says of the processor, on x86 and on Arm */
    private static final Set<String> CPU_FACTS = Set.of("vendor_id", "cpu family", "model", "model name", "stepping",
            "CPU implementer", "CPU architecture", "CPU variant", "CPU part", "CPU revision");

    /* an out-string replaces the contents of the buffer it is given */
    private static int set(StringBuffer buf, String value)
    {
        buf.setLength(0);
        buf.append(value);
        return LIM_OK;
    }

    private static String hash(String facts)
    {
        try {
            return HEX.withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(facts.getBytes(UTF_8)), 0, 8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static SWIGTYPE_p_LIMENV lim_create_env(int keybits, int size, int[] status)
    {
        status[0] = LIM_OK;
        return new SWIGTYPE_p_LIMENV();
    }

    public static int lim_delete_env(SWIGTYPE_p_LIMENV env)
    {
        env.publicKey = null;
        env.privateKey = null;
        env.p = env.q = null;
        return LIM_OK;
    }

    public static String lim_errmsg(SWIGTYPE_p_LIMENV env, int code)
    {
        return MESSAGES[code];
    }

    public static int lim_get_errmsg(SWIGTYPE_p_LIMENV env, int code, StringBuffer buf)
    {
        return set(buf, lim_errmsg(env, code));
    }

    public static int lim_get_verstr(StringBuffer buf)
    {
        return set(buf, VERSION[0] + "." + VERSION[1] + "." + VERSION[2] + "." + VERSION[3]);
    }

    public static int lim_get_verkey(int[] major, int[] minor, int[] release, int[] revision, StringBuffer buf)
    {
        major[0] = VERSION[0];
        minor[0] = VERSION[1];
        release[0] = VERSION[2];
        revision[0] = VERSION[3];
        return lim_get_verstr(buf);
    }

    public static int lim_get_cpuid(StringBuffer buf)
    {
        StringBuilder facts = new StringBuilder();
        try {
            for (String line : Files.readAllLines(Path.of("/proc/cpuinfo"))) {
                if (line.isBlank()) {
                    break; // the first processor is enough
                }
                String[] fact = line.split(":", 2);
                if (CPU_FACTS.contains(fact[0].trim())) {
                    facts.append(fact[1].trim()).append(';');
                }
            }
        } catch (IOException e) {
            return LIMERR_FILE;
        }
        return set(buf, hash(facts.toString()));
    }

    public static int lim_get_macid(StringBuffer buf, int n)
    {
        try {
            for (NetworkInterface adapter : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = adapter.getHardwareAddress();
                if (mac != null && mac.length > 0 && n-- == 0) {
                    return set(buf, HexFormat.ofDelimiter(":").formatHex(mac));
                }
            }
        } catch (SocketException e) {
            // no adapter can be read
        }
        return LIMERR_NO_ADAPTER;
    }

    /* type bits: 1 the cpu id, 4 the mac id, 8 the host name */
    public static int lim_get_hostid(StringBuffer buf, int type)
    {
        StringBuffer facts = new StringBuffer();
        StringBuffer fact = new StringBuffer();
        int status = LIM_OK;
        if ((type & 1) != 0 && (status = lim_get_cpuid(fact)) == LIM_OK) {
            facts.append(fact).append(';');
        }
        if ((type & 4) != 0 && status == LIM_OK && (status = lim_get_macid(fact, 0)) == LIM_OK) {
            facts.append(fact).append(';');
        }
        if ((type & 8) != 0 && status == LIM_OK) {
            try {
                facts.append(Files.readString(Path.of("/proc/sys/kernel/hostname")).trim());
            } catch (IOException e) {
                status = LIMERR_FILE;
            }
        }
        return status == LIM_OK ? set(buf, hash(facts.toString())) : status;
    }

    private static BigInteger[] read_key(String path, String... names) throws IOException
    {
        Properties key = new Properties();
        try (Reader in = new FileReader(path, UTF_8)) {
            key.load(in);
        }
        BigInteger[] values = new BigInteger[names.length];
        for (int i = 0; i < names.length; i++) {
            values[i] = new BigInteger(key.getProperty(names[i]));
        }
        return values;
    }

    /* a public key file holds N and E */
    public static int lim_read_public_key(SWIGTYPE_p_LIMENV env, String path)
    {
        try {
            BigInteger[] key = read_key(path, "N", "E");
            env.publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(key[0], key[1]));
            return LIM_OK;
        } catch (IOException e) {
            return LIMERR_FILE;
        } catch (GeneralSecurityException | RuntimeException e) {
            return LIMERR_NO_KEY;
        }
    }

    /* a private key file holds P, Q and E */
    public static int lim_read_private_key(SWIGTYPE_p_LIMENV env, String path)
    {
        try {
            BigInteger[] key = read_key(path, "P", "Q", "E");
            BigInteger d = key[2].modInverse(key[0].subtract(BigInteger.ONE).multiply(key[1].subtract(BigInteger.ONE)));
            env.privateKey = KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(key[0].multiply(key[1]), d));
            env.p = key[0];
            env.q = key[1];
            return LIM_OK;
        } catch (IOException e) {
            return LIMERR_FILE;
        } catch (GeneralSecurityException | RuntimeException e) {
            return LIMERR_NO_KEY;
        }
    }

    public static int lim_get_keypair(SWIGTYPE_p_LIMENV env, StringBuffer p, StringBuffer q, StringBuffer n)
    {
        set(p, env.p.toString());
        set(q, env.q.toString());
        return set(n, env.p.multiply(env.q).toString());
    }

    public static int lim_gen_uuid(SWIGTYPE_p_LIMENV env, int n, StringBuffer buf)
    {
        return set(buf, UUID.randomUUID().toString().replace("-", ""));
    }

    public static String lim_canonical_uuid(String uuid)
    {
        return uuid.replaceFirst("^(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})$", "$1-$2-$3-$4-$5");
    }

    public static SWIGTYPE_p_LIMLIC lim_create_lic(SWIGTYPE_p_LIMENV env, int[] status)
    {
        status[0] = LIM_OK;
        return new SWIGTYPE_p_LIMLIC(env);
    }

    /* sets the fields and signs them with the env's private key */
    public static int lim_load_lic(SWIGTYPE_p_LIMLIC lic, String product, int platform, int major, int minor,
                                   int size, int type, int release, int option, String options, String serialno,
                                   String uuid, String hostid, String licenseid, int hostidtype)
    {
        String[] values = { product, "" + platform, "" + major, "" + minor, "" + size, "" + type, "" + release,
                            "" + option, options.chars().mapToObj(Integer::toString).collect(Collectors.joining(",")),
                            serialno, uuid, hostid, licenseid, "" + hostidtype };
        for (int i = 0; i < values.length; i++) {
            lic.fields.setProperty(SWIGTYPE_p_LIMLIC.FIELDS[i], values[i]);
        }
        try {
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(lic.env.privateKey);
            signer.update(lic.text().getBytes(UTF_8));
            lic.fields.setProperty("key", HEX.formatHex(signer.sign()));
            return LIM_OK;
        } catch (GeneralSecurityException e) {
            return LIMERR_NO_KEY;
        }
    }

    /* reads the text that lim_copy_lic2str writes */
    public static SWIGTYPE_p_LIMLIC lim_create_lic_fromfile(SWIGTYPE_p_LIMENV env, String path, int[] status)
    {
        SWIGTYPE_p_LIMLIC lic = new SWIGTYPE_p_LIMLIC(env);
        try (Reader in = new FileReader(path, UTF_8)) {
            lic.fields.load(in);
            status[0] = lic.fields.keySet().containsAll(List.of(SWIGTYPE_p_LIMLIC.FIELDS))
                    && lic.fields.containsKey("key") ? LIM_OK : LIMERR_BAD_LICENSE;
        } catch (IOException e) {
            status[0] = LIMERR_FILE;
        } catch (IllegalArgumentException e) {
            status[0] = LIMERR_BAD_LICENSE;
        }
        if (status[0] != LIM_OK) {
            lic.fields.clear();
        }
        return lic;
    }

    public static int lim_is_verified(SWIGTYPE_p_LIMLIC lic)
    {
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(lic.env.publicKey);
            verifier.update(lic.text().getBytes(UTF_8));
            return verifier.verify(HEX.parseHex(lim_get_lickey(lic))) ? LIM_OK : LIMERR_NOT_VERIFIED;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return LIMERR_NOT_VERIFIED;
        }
    }

    public static int lim_copy_lic2str(SWIGTYPE_p_LIMLIC lic, StringBuffer buf)
    {
        return set(buf, lic.text() + "key=" + lim_get_lickey(lic) + "\n");
    }

    public static String lim_get_lickey(SWIGTYPE_p_LIMLIC lic)
    {
        return lic.fields.getProperty("key", "");
    }

    public static int lim_print_lic(SWIGTYPE_p_LIMLIC lic, StringBuffer buf)
    {
        StringBuilder listing = new StringBuilder("License:\n");
        for (String name : SWIGTYPE_p_LIMLIC.FIELDS) {
            listing.append(String.format("  %-10s : %s%n", name, lic.fields.getProperty(name)));
        }
        return set(buf, listing.toString());
    }

    public static int lim_delete_lic(SWIGTYPE_p_LIMLIC lic)
    {
        lic.fields.clear();
        return LIM_OK;
    }

    public static String lim_lic_id(SWIGTYPE_p_LIMLIC lic)
    {
        return lic.fields.getProperty("licenseid", "");
    }

    public static String lim_product_id(SWIGTYPE_p_LIMLIC lic)
    {
        return lic.fields.getProperty("product", "");
    }

    private static int number(SWIGTYPE_p_LIMLIC lic, String field)
    {
        return Integer.parseInt(lic.fields.getProperty(field));
    }

    public static int lim_platform_id(SWIGTYPE_p_LIMLIC lic)
    {
        return number(lic, "platform");
    }

    public static int lim_major_version(SWIGTYPE_p_LIMLIC lic)
    {
        return number(lic, "major");
    }

    public static int lim_minor_version(SWIGTYPE_p_LIMLIC lic)
    {
        return number(lic, "minor");
    }

    public static int lim_type_id(SWIGTYPE_p_LIMLIC lic)
    {
        return number(lic, "type");
    }

    public static int lim_size_id(SWIGTYPE_p_LIMLIC lic)
    {
        return number(lic, "size");
    }

    /* greater than 0 when the slot-th options byte has the mask's bits */
    public static int lim_has_feature(SWIGTYPE_p_LIMLIC lic, int slot, int mask)
    {
        String[] options = lic.fields.getProperty("options").split(",");
        return slot < options.length && (Integer.parseInt(options[slot]) & mask) == mask ? 1 : 0;
    }

    /* the bitmap's bytes, or null with the status set when the file can't be read or is no BMP */
    private static byte[] read_bmp(String file, int[] status)
    {
        try {
            byte[] bmp = Files.readAllBytes(Path.of(file));
            status[0] = bmp.length < 14 || bmp[0] != 'B' || bmp[1] != 'M' ? LIMERR_NOT_BMP : LIM_OK;
            return status[0] == LIM_OK ? bmp : null;
        } catch (IOException e) {
            status[0] = LIMERR_FILE;
            return null;
        }
    }

    /* the offset of the pixel data, from the BMP header */
    private static int pixels(byte[] bmp)
    {
        return ByteBuffer.wrap(bmp, 10, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /* hides the text, ended by a 0 byte, in the lowest bits of the pixel bytes */
    public static int lim_st_encode(String in, String text, String out)
    {
        int[] status = new int[1];
        byte[] bmp = read_bmp(in, status);
        if (bmp == null) {
            return status[0];
        }
        int at = pixels(bmp);
        byte[] secret = (text + "\0").getBytes(UTF_8);
        if (at + 8 * secret.length > bmp.length) {
            return LIMERR_TOO_LONG;
        }
        for (int i = 0; i < 8 * secret.length; i++) {
            bmp[at + i] = (byte) (bmp[at + i] & ~1 | secret[i / 8] >> (7 - i % 8) & 1);
        }
        try {
            Files.write(Path.of(out), bmp);
        } catch (IOException e) {
            return LIMERR_FILE;
        }
        return LIM_OK;
    }

    public static String lim_st_decode(String file, String reserved, int[] status)
    {
        byte[] bmp = read_bmp(file, status);
        if (bmp == null) {
            return "";
        }
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int i = pixels(bmp); i + 8 <= bmp.length; i += 8) {
            int c = 0;
            for (int j = i; j < i + 8; j++) {
                c = c << 1 | bmp[j] & 1;
            }
            if (c == 0) {
                status[0] = text.size() > 0 ? LIM_OK : LIMERR_NO_TEXT;
                return text.toString(UTF_8);
            }
            text.write(c);
        }
        status[0] = LIMERR_NO_TEXT;
        return "";
    }
}
