package eu.wellevex.sdk.video.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

/**
 * Simple class that loads a typeface from a font file in the assets or from a font name defined in Css.
 */
public class FontLoader {

    private static final String TAG="eu.wellevex.sdk.video.f.a";

    /**
     * Returns null when fontFamily is null or creation throws; never throws itself.
     */
    private static Typeface loadFromFontFamily(String fontFamily) {
        // loads a pre-installed typeface selected by its name
        Typeface ret=null;
        if (fontFamily!=null) {
            try {
                ret=Typeface.create(fontFamily, Typeface.NORMAL);
            } catch (Exception ex) {
                Log.d(TAG,"loadFromFontFamily: Font Family "+fontFamily+"not found ");
            }
        }
        return ret;
    }

    /**
     * The path is relative to the assets directory. A null path or an unreadable file gives null
     * instead of an exception.
     */
    private static Typeface loadFromFontPath(String fontPath,Context ctx) {
        // loads a truetype font from the /Assets directory
        Typeface ret=null;
        if (fontPath!=null) {
            try {
                ret= Typeface.createFromAsset(ctx.getAssets(), fontPath);

            } catch (Exception ex) {
                Log.d(TAG,"loadFromFontPath: Font Path "+fontPath+"not found ");
            }
        }
        return ret;
    }

    /**
     * Loads the font given its css descriptors
     * @param url filesystem url of the custom font (relative to Assets directory)
     * @param fontName font-family specified in Html
     * @param style the style of the typeface
     * @param ctx Context where the font will be used
     * @return the loaded typeface, or null if none could be loaded
     */
    public static Typeface loadTypeface(String url, String fontName, String style, Context ctx) {
        Typeface ret=null;

        // The order matters: an asset font wins, and the family name is tried only when the asset
        // load gave null.
        ret=loadFromFontPath(url,ctx);  // first tries to load from custom font
        if (ret==null)
            ret=loadFromFontFamily(fontName); //next tries to load a pre-installed type font by its name

        // The style is applied to whichever typeface was loaded, so a null result stays null
        // whatever the style.
        if (ret!=null) {
            if (style!=null) {
                ret = Typeface.create(ret, FontStyle.parseStyle(style));
            }
        }


        return ret;
    }




    /**
     * the css names of the font styles and their corresponding Android mapping
     */
    public enum FontStyle {
        NORMAL("normal",Typeface.NORMAL),BOLD("bold",Typeface.BOLD),ITALIC("italic",Typeface.ITALIC),BOLD_ITALIC("bold-italic",Typeface.BOLD_ITALIC);
        private String cssName;
        private int styleId;


        FontStyle(String cssName,int styleId) {
            this.cssName=cssName;
            this.styleId=styleId;
        }

        public String getCssName() {
            return cssName;
        }

        public int getStyleId() {
            return styleId;
        }

        /**
         * Case-insensitive match on the css names, e.g. "Bold-Italic" gives Typeface.BOLD_ITALIC.
         * Null or unknown names give Typeface.NORMAL.
         */
        public static int parseStyle(String cssName) {
            int ret=Typeface.NORMAL;
            if (cssName!=null) {
                for (FontStyle s:FontStyle.values())
                    if (s.getCssName().toUpperCase().equals(cssName.toUpperCase())) {
                        ret = s.getStyleId();
                        break;

                    }
            }
            return ret;

        }

    }

}
