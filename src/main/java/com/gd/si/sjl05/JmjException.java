/*
 * Unchecked error carrying either a one-byte device error code, a message or a cause. toString
 * picks its form by whether a cause is set.
 */
package com.gd.si.sjl05;

public class JmjException extends RuntimeException{
    private byte bErrCode;
    protected Throwable cause;

	/**
	 * 0xFF has no entry in the table below, so it reads as unknown error.
	 */
	public JmjException(){
        bErrCode = (byte) 0xFF;
    }
    public JmjException(byte errCode){
        bErrCode = errCode;
    }
    /**
     * The code stays 0, which has no entry. When no cause is set, toString ignores the message and
     * prints JmjException[code=0][unknown error].
     */
    public JmjException(String message){
    	super(message);
    }
    /**
     * The cause is kept in this class's own field rather than passed to the superclass; getCause
     * below returns it, and getMessage stays null.
     */
    public JmjException(Throwable cause){
        this.cause = cause;
    }
    
    public static String getErrInfo(byte bErrCode){
        switch(bErrCode){
        // Codes are compared as signed bytes, so values of 0x80 and above need the byte cast to
        // match.
        case (byte) 0x90 : return "invalid POSTMK";
        case (byte) 0x91 : return "invalid POSPIK";
        case (byte) 0x92 : return "invalid POSMAK";
        case 0x01 : return "no root-key";
        case 0x02 : return "no bank root-key";
        case 0x0A : return "invalid command";
        case 0x0B : return "invalid key type";
        case 0x0C : return "invalid bank root-key index";
        case 0x0F : return "invalid ATM type";
        case 0x18 : return "first bank PIK validation error";
        case 0x19 : return "second bank PIK validation error";
        case 0x1A : return "invalid command";
        case 0x1B : return "invalid PIK key";
        case 0x1C : return "invalid bank root-key index";
        case 0x1D : return "PIN authentication error";
        case 0x1E : return "PIN validation error";
        case 0x1F : return "invalid PIK1";
        case 0x20 : return "invalid DELTA";
        case 0x28 : return "first MAK key validation error";
        case 0x29 : return "second MAK key validation error";
        case 0x2A : return "invalid error";
        case 0x2B : return "invalid MAK key";
        case 0x2C : return "invalid bank root-key index";
        case 0x2D : return "MAC authentication error";
        case 0x2E : return "invalid MAC length";
        case 0x2F : return "invalid encrypted PIN or MACFlag";
        case 0x3A : return "CSM command error";
        case 0x4A : return "key query format error";
        case 0x60 : return "message format error";
        case 0x61 : return "message too short";
        case 0x62 : return "message too long";
        case 0x63 : return "sum validation error";
        case 0x77 : return "invalid ASCII code";
        default               : return "unknown error";
        }
    } 
    
    @Override
    public String toString() {
    	if(cause != null)
            return "JmjException: " + (getMessage() == null ? "" : getMessage()) 
            	+ (cause == null ? "" : "\nCause: " + cause.toString());
    	// The code prints as a signed decimal: 0x2E shows as 46 and 0xFF as -1.
    	return "JmjException[code=" + bErrCode + "][" + getErrInfo(bErrCode) + "]";
    }

	@Override
	public Throwable getCause() {
		return cause;
	}
	
}
