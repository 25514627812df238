/*
 * Chooses one identifier string from a short device id, a UUID string and, failing both, a freshly
 * generated random UUID. The short id is left-padded with zeros to 16 characters and wins if it is
 * not on the blocked list; otherwise a 36-character UUID that is not all zeros or all f's is used.
 */
package com.c.identity;

import java.util.UUID;

/**
 * 提供ID解析的工具
 *
 */
public class IdentityUtil
{

    private static String[] blankUuids = new String[] {
            "00000000-0000-0000-0000-000000000000",
            "ffffffff-ffff-ffff-ffff-ffffffffffff" };
    /**
     * Both lengths come from the templates: 36 for UUIDs here and 16 for ids below.
     */
    private static int uuidLength = "00000000-0000-0000-0000-000000000000"
            .length();
    private static String[] blockedIds = new String[] { "0000000000000000",
            "ffffffffffffffff", "9774d56d682e549c" };
    private static int idLength = "0000000000000000".length();


    public static String resolveId( String uuid, String id )
    {
        String result = null;

        // id check
        if ( id != null )
        {
            boolean isBlocked = true;
            int len = id.length();
            // Ids of 1 to 16 characters are kept; an empty or longer id leaves result null.
            if ( len != 0 && len <= idLength )
            {
                result = id;
                if ( len < idLength )
                {
                    // For example "abc" becomes "0000000000000abc", so "0" pads to the all-zero
                    // entry and is then blocked.
                    for ( int i = 0; i < idLength - len; i++ )
                        result = "0" + result;
                }
                isBlocked = false;
            }

            if ( isBlocked )
            {
                result = null;
            }
            else
            {
                // check is blocked or not
                for ( String str : blockedIds )
                {
                    if ( str.equals( result ) )
                    {
                        result = null;
                        break;
                    }
                }
            }
        }

        // uuid check
        String validUuid = null;
        if ( uuid != null )
        {
            int len = uuid.length();
            // Only the length is checked, so any 36-character string passes unless it matches a
            // blank value.
            if ( len != 0 && len == uuidLength )
            {
                validUuid = uuid;
            }
            else
            {
                validUuid = null;
            }

            if ( validUuid != null )
            {
                for ( String str : blankUuids )
                {
                    if ( str.equals( validUuid ) )
                    {
                        validUuid = null;
                        break;
                    }
                }
            }
        }

        // fall back to the uuid, then to a random one
        if ( result == null )
        {
            if ( validUuid != null )
                result = validUuid;
            else
                result = UUID.randomUUID().toString();
        }

        return result;
    }

}
