/*
 * A checked exception whose Type tells callers which client precondition failed, such as sending
 * while not connected or connecting to an unknown server.
 */
package com.obtazo.airborne.client;

public class ABClientException extends Exception
{
    private static final long serialVersionUID = -6019173034207144092L;

    public enum Type
    {
        GENERIC,
        INVALID_CONFIGURATION,
        SERVER_NOT_AVAILABLE,
        ALREADY_CONNECTED,
        NOT_CONNECTED
    }

    private Type m_type;

    public ABClientException(Type type)
    {
        m_type = type;
    }

    public final Type getType()
    {
        return m_type;
    }
}
