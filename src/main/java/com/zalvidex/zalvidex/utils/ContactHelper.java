/*
 * Looks up device contacts by phone number and loads contact photos through the Android contacts
 * provider. Each number lookup cuts the number down to its last seven characters and queries the
 * phone lookup filter URI. It reads only the first matching row and closes the cursor in a finally
 * block. The name lookup delegates to the ContactInfo builder, which can also build a placeholder
 * record for a number that is not in the local contacts.
 */
package com.zalvidex.zalvidex.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ImageView;

import com.zalvidex.zalvidex.R;
import com.zalvidex.zalvidex.model.ContactInfo;

import java.io.InputStream;

public class ContactHelper {

    /**
     * Shows the contact's photo, or the default contact picture when the id is null or the contact
     * has no photo. A non-null id must parse as a long.
     */
    public static void setContactPhoto(ContentResolver cr,String contact_id, ImageView imgView) {
        if (contact_id == null) {
            imgView.setImageResource(R.drawable.ic_contact_picture);
            return;            
        }
        // Any failure here, such as a non-numeric id or an error while decoding or closing, is
        // rethrown as an unchecked exception.
        try {
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contact_id));
            InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
            if (input == null) {
                imgView.setImageResource(R.drawable.ic_contact_picture);
            } else {                
                try {
                    imgView.setImageBitmap(BitmapFactory.decodeStream(input));
                } finally {
                    // The stream is closed even when decoding throws.
                    input.close();
                }
            }
        }
        catch(Exception ex) {
            throw new RuntimeException(ex);            
        }        
    }
    
    public static String getDisplayNameByZalvidexNumber(ContentResolver cr,  String zalvidexNumber) 
    {
        // Passing false means an unknown number yields null here instead of a placeholder record.
        ContactInfo ci = getContactInfoByZalvidexNum(cr, zalvidexNumber,false);
        return ci == null ? null : ci.name;
    }
    
    public static String getContactIdByZalvidexNumber(ContentResolver cr,  String zalvidexNumber)
    {
        
        // Only the last seven characters are used as the filter. For example, "15551234567"
        // becomes "1234567", so several contacts can match, and the first row returned wins.
        Uri personUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(PhoneUtils.getShortPhoneNumber(zalvidexNumber)));        
        Cursor cCon = cr.query(personUri,null, null, null, null);
        try {
            if(cCon.moveToNext()) {
                return cCon.getString(cCon.getColumnIndex(ContactsContract.PhoneLookup._ID));                
            }
        }
        finally {
            if (cCon != null)
                cCon.close();                                            
        }
        return null;                
    }    
     
    public static String getContactLookupByZalvidexNumber(ContentResolver cr,  String zalvidexNumber)
    {        
        Uri personUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(PhoneUtils.getShortPhoneNumber(zalvidexNumber)));
        Cursor cCon =cr.query(personUri, null,null, null,null);
        try {
            if(cCon.moveToNext()) {
                // Reads the lookup key column of the first match. The method returns null when no
                // row matches.
                return cCon.getString(cCon.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
            }
        }
        finally {
            if (cCon != null)
                cCon.close();                                
        }        
        return null;                
    }
    
    
    /**
     * Builds a ContactInfo from the first local match. For an unmatched number, localyPhoneExport
     * true gives a placeholder whose name is the number itself, and false gives null.
     */
    public static ContactInfo getContactInfoByZalvidexNum(ContentResolver cr,  String zalvidexNumber, boolean localyPhoneExport)
    {
        //Local Look-Up
        Uri personUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(PhoneUtils.getShortPhoneNumber(zalvidexNumber)));
        Cursor cCon = cr.query(personUri, null, null, null, null);


        //Retriving data
        try {
            ContactInfo ci = null;
            if(cCon.moveToNext()) {

                ci = new ContactInfo();
                ci.text = "Zalvidex";
                ci.name = cCon.getString(cCon.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                // number keeps the full zalvidexNumber passed in, not the shortened form used for the
                // lookup.
                ci.number = zalvidexNumber;
                ci.isZalvidex = true;
                // raw_id takes the _ID column of the matched lookup row.
                ci.raw_id = cCon.getString(cCon.getColumnIndex(ContactsContract.Contacts._ID));
                ci.isLocalyExist = true;
                //если номер абонента есть локально
            }
            else {//если номер абонента нет локально

                if(!localyPhoneExport)
                {
                    return null;
                }
                ci = new ContactInfo();
                ci.text = "disnull";
                ci.name = zalvidexNumber;
                ci.myNameOnRmote = zalvidexNumber;
                ci.number = zalvidexNumber;
                // A null raw_id together with isLocalyExist false marks that no local contact row
                // was found.
                ci.raw_id = null;
                ci.isZalvidex = true;
                ci.isLocalyExist = false;
            }
            return ci;
        }
        finally {
            if (cCon != null)
                cCon.close();                                    
        }
        
    }
}
