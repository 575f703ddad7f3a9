/*
 * Working replacement of the license library that the samples call:
 * a license, its fields and its key, on the environment that signs or checks it.
 */
package com.baroks.liman;

import java.util.Properties;

public class SWIGTYPE_p_LIMLIC
{
    static final String[] FIELDS = { "product", "platform", "major", "minor", "size", "type", "release",
                                     "option", "options", "serialno", "uuid", "hostid", "licenseid", "hostidtype" };

    final SWIGTYPE_p_LIMENV env;
    final Properties fields = new Properties(); // the FIELDS and the "key"

    SWIGTYPE_p_LIMLIC(SWIGTYPE_p_LIMENV env)
    {
        this.env = env;
    }

    /* the signed text: one field a line */
    String text()
    {
        StringBuilder text = new StringBuilder();
        for (String name : FIELDS) {
            text.append(name).append('=').append(fields.getProperty(name)).append('\n');
        }
        return text.toString();
    }
}
