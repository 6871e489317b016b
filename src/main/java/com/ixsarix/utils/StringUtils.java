/*
 * Helpers for text formatting and validation: choosing and filling a time-left message,
 * substituting '{n}' placeholders, decoding UTF-8 bytes, turning '_b_'-delimited text into bold or
 * bold-italic spans on a TextView, and checks for emails, number lists, dash-alphanumerics and
 * ASCII. formatTimeLeft picks one of four string resource ids and passes the resolved text to
 * formatTemplate, with the application name as {0} and the day count as {1}. Nothing is cached
 * between calls.
 */
package com.ixsarix.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.widget.TextView;

import com.intel.android.logging.LogFacade;
import com.zenrivio.wsstorage.StateManager;

import java.util.regex.Pattern;

public class StringUtils 
{
    /**
     * _format_ids must hold at least four ids: [0] for more than one day left, [1] for exactly one
     * day, [2] for zero or fewer days, and [3] for expired, which applies whatever _days is.
     * Example: _days 1, not expired, selects index 1.
     */
    public static String formatTimeLeft( Context _context, int[] _format_ids, boolean _has_expired, long _days )
    {
        int format_id;
                
        if( _has_expired )
        {
                format_id = _format_ids[ 3 ];   
        }        
        else
        {
            if( _days > 1 )
            {
                    format_id = _format_ids[ 0 ];
            }
            else
            if( _days <= 0 )
            {
                    format_id = _format_ids[ 2 ];
            }
            else
            {
                    format_id = _format_ids[ 1 ];
            }
        }
        
        String[] args = new String[ 2 ];
        args[ 0 ] = StateManager.getInstance(_context).getApplicationName();
        args[ 1 ] = String.valueOf( _days );
        
        return formatTemplate( _context.getString( format_id ), args );           
    }
    
    /**
     * Splits only on a plain space, e.g. 'Hello world' gives 'Hello' and 'Hi' gives 'Hi'; a null
     * argument throws.
     */
    public static String firstWord(String a) {
        int index = a.indexOf(" ");
        if (index != -1)
                return a.substring(0, index);
        return a;
    }

    /**
     * Replaces placeholders of the form '{d}', where d is a single digit indexing args, e.g. 'Hi
     * {0}, {1} left' with ['Ann', '3'] gives 'Hi Ann, 3 left'. With null args the format is
     * returned unchanged, and any uncaught exception returns the original format too, because
     * format is reassigned only after the loop finishes.
     */
    public static String formatTemplate(String format, String[] args) {
        if (args != null) {
                try {
                        StringBuffer buffer = new StringBuffer(100);
                        final char OPEN_BRACE = '{';
                        int idx = 0, endidx = 0, len = format.length();
                        idx = format.indexOf(OPEN_BRACE);
                        while (idx != -1) {
                                // append the text before the brace
                                buffer.append(format.substring(endidx, idx));
                                // the brace is followed by a single-digit argument index
                                try {
                                        // Only the one character after the brace is parsed. A
                                        // digit beyond args keeps the original text, so '{5}'
                                        // stays '{5}', while a non-digit drops the brace and the
                                        // next two characters.
                                        int arg = Integer.parseInt(format.substring(idx + 1,
                                                        idx + 2));
                                        // append the replacement parameter
                                        buffer.append(args[arg]);
                                } catch (IndexOutOfBoundsException e) {
                                        // no such argument, so keep the placeholder
                                        // text from the original
                                        buffer.append(format.substring(idx, idx + 3));
                                } catch (NumberFormatException e) {
                                        // if there was not a number to parse then the
                                        // placeholder is dropped
                                }

                                // The closing brace is not checked: each placeholder always
                                // consumes exactly three characters, so '{10}' uses only index 1
                                // and leaves '}' in the output.
                                endidx = idx + 3;
                                idx = format.indexOf(OPEN_BRACE, idx + 1);
                        }

                        buffer.append(format.substring(endidx, len));
                        if (LogFacade.isLoggable("StringUtils", Log.DEBUG))
                                LogFacade.debug("StringUtils",
                                                "Final String: " + buffer.toString());
                        format = buffer.toString();
                } catch (Exception e) {
                        LogFacade.verbose("StringUtils", "Exception", e);
                }
        }
        return format;
    }

    public static String bytesToUtf8String(byte[] data) {
        try {
            // A null array gives an empty string; the fallback decodes with the platform default
            // charset.
            return data == null ? "" : new String(data, "UTF-8");
        } catch (Exception e) {
            return new String(data);
        }
    }
            
    /**
     * Text between alternating '_b_' markers becomes bold-italic. After the split, each
     * odd-indexed piece is a styled segment, and its start and end offsets in the marker-free text
     * are stored as a pair in bSpan. Example: 'a_b_bc_b_d' splits to ['a', 'bc', 'd'], the view
     * shows 'abcd', and one span covers offsets 1 to 3.
     */
    public static void setTextWithItalicSpans(TextView _view, String oldValue)
    {
        // New String will get created
        StringBuilder doneValue = new StringBuilder(oldValue.length());
        
        String[] splitVal = oldValue.split("_b_");
        
        int[] bSpan = new int[splitVal.length]; 
        int current = 0;
        for(String s : splitVal)
        {
            if(++current % 2 == 0)
            {
                bSpan[current - 2] = doneValue.length();
                bSpan[current - 1] = doneValue.length() + s.length();
            }
            doneValue.append(s);
        }
        // BufferType.SPANNABLE makes getText return a Spannable, which the cast below depends on.
        _view.setText(doneValue.toString(), TextView.BufferType.SPANNABLE);
        
        // Get the spannable back
        Spannable text = (Spannable) _view.getText();
        
        // Set the bold italic spans here 
        for(int i = 0; i < bSpan.length - 1; i+=2) {
            if((i+1) < bSpan.length)
                text.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), bSpan[i] , bSpan[i+1], 0x21);
        }
    }
    
    /**
     * Uses the same splitting and offset bookkeeping as setTextWithItalicSpans, but applies
     * Typeface.BOLD, e.g. 'x_b_y' shows 'xy' with 'y' in bold.
     */
    public static void setTextWithBoldSpans(TextView _view, String oldValue)
    {
        // New String will get created
        StringBuilder doneValue = new StringBuilder(oldValue.length());
        
        String[] splitVal = oldValue.split("_b_");
        
        int[] bSpan = new int[splitVal.length]; 
        int current = 0;
        for(String s : splitVal)
        {
            if(++current % 2 == 0)
            {
                bSpan[current - 2] = doneValue.length();
                bSpan[current - 1] = doneValue.length() + s.length();
            }
            doneValue.append(s);
        }
        _view.setText(doneValue.toString(), TextView.BufferType.SPANNABLE);
        
        // Get the spannable back
        Spannable text = (Spannable) _view.getText();
        
        // Set the bold span here 
        for(int i = 0; i < bSpan.length - 1; i+=2) {
            if((i+1) < bSpan.length)
                text.setSpan(new StyleSpan(Typeface.BOLD), bSpan[i] , bSpan[i+1], 0x21);
        }
    }
        
    public static boolean isValidEmail(String email) 
    {
        final Pattern RFC2822 = Pattern.compile("^[a-zA-Z0-9_/']+([\\.\\'-][\\..\\'-]?\\w+)*(\\-)?@\\w+([\\.\\'-]?\\w+)*\\.(\\w{2}|(com|net|org|edu|int|mil|gov|arpa|biz|aero|name|coop|info|pro|museum|mobi|asia|jobs|cat))$", Pattern.CASE_INSENSITIVE);

        if (true == TextUtils.isEmpty(email) || (email.length() > 49)) 
        	return false;
        else 		
        	return RFC2822.matcher(email).matches();
    }

    public static boolean containsNoTilde(String name)
    {
        // An empty string returns true; a null name throws NullPointerException.
        return name.indexOf("~") == -1;
    }
    
    // comma-separated list of numbers
    public static boolean isNumberList(String arg) 
    {
        // At least one digit per item and no spaces: '1,22,3' matches, while '1,,2', '1,' and ''
        // do not.
        return Pattern.matches("^\\d{1,}([,]\\d{1,})*$", arg);
    }

    //allow letters and digits (a-z,A-Z, 0-9) and dash character
    public static boolean isAlphanumericDash(String arg)
    {
        // The * quantifier lets the empty string match too; a null argument throws.
        return Pattern.matches("[a-zA-Z0-9-]*", arg);
    }

    public static boolean isAsciiOnly(String str)
    {
    	// Null and empty strings count as ASCII; any char above 127 fails the check, e.g. 'café'
    	// returns false.
    	if(str != null)
    	{
    		for(int i = 0; i < str.length(); i++)
    		{
    			if(str.charAt(i) > 127)
    				return false;
    		}
    	}
    	return true;
    }
    
}
