package net.calmelor.android.unix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Keys are app name + "_" + property name. For example, app "x_y" with name "z" and app "x" with
 * name "y_z" both map to "x_y_z".
 */
public class PropertyStore {

    private Properties  m_properties   = new Properties();
    private String      m_sFilePath    = null;
    private Boolean     m_bModified    = false;

    public PropertyStore ( String l_sFilePath ) {
        this.m_sFilePath = l_sFilePath;
    }

    public synchronized Boolean  markModified ( ) {
        this.m_bModified = true;
        return true;
    }

    public synchronized String  getValue ( String l_sAppName, String l_sNameProperty ) {

        // A missing key returns "", so an absent value and an empty one look the same.
        String sProperty = m_properties.getProperty( l_sAppName + "_" + l_sNameProperty );

        if ( sProperty == null ) {
            return "";
        }
        else {
            return sProperty;
        }

    } // end getValue

    /**
     * Does not mark the store modified; call markModified for saveIfModified to write.
     */
    public synchronized  void setValue ( String l_sAppName, String l_sNameProperty, String l_sValueProperty ) {
        m_properties.setProperty( l_sAppName + "_" + l_sNameProperty, l_sValueProperty );
    }

    public synchronized void  saveIfModified ( ) {
        // The flag is never cleared here, so once set, every call saves.
        if ( m_bModified ) {
            save();
        }
    }

    public synchronized void removeValue ( String l_sAppName, String l_sNameProperty ) {
        m_properties.remove( l_sAppName + "_" + l_sNameProperty );
    }

    public synchronized void clearAll ( ) {
        m_properties.clear();
    }

    /**
     * Returns false on any IO error, including a missing file. Loaded entries are added to those
     * already held.
     */
    public synchronized Boolean load ( ) {

        InputStream input = null;

        try {
            input = new FileInputStream ( m_sFilePath );
            m_properties.loadFromXML( input );
            input.close();
        }
        catch ( IOException l_eIO ) {
            try {
                if ( input != null ) input.close();
            }
            catch ( IOException l_eClose ) {
            }
            return false;
        }

        return true;

    } // end load

    public synchronized Boolean save ( ) {

        File filePreferences = new File ( m_sFilePath );

        try {
            // The file is created first, so a failure to create it returns false before any write.
            if ( !filePreferences.exists() ) {
                filePreferences.createNewFile();
            }
        }
        catch ( IOException l_eIO ) {
            return false;
        }

        OutputStream   outputStream = null;

        try {
            outputStream = new FileOutputStream ( m_sFilePath );
            // Rewrites the whole file as XML with no header comment.
            m_properties.storeToXML( outputStream, null );
        }
        catch ( IOException l_eIO ) {
            try {
                if ( outputStream != null ) outputStream.close();
            }
            catch ( IOException l_eClose ) {
            }
            return false;
        }

        try {
            outputStream.close();
        }
        catch ( IOException l_eIO ) {
            return false;
        }

        return true;

    } // end save

} // end PropertyStore
