/*
 * A libGDX StringBuilder with init-style chaining and a few string helpers. Formatting always uses
 * Locale.US, so decimals use a dot whatever the device locale.
 */
package com.evvitro.games.lib.interop;

import java.util.Locale;

public class NSMutableString extends com.badlogic.gdx.utils.StringBuilder {

    public NSMutableString init() {
        return this;
    }

    public NSMutableString initWithCapacity(int capacity){
        return this;
    }
    
    public NSMutableString() {
        super();
    }
    
    public NSMutableString(String str) {
        super(str);
    }
    
    public NSMutableString initWithString(String str) {
        // Resets the length first so the new text replaces the old content instead of following
        // it.
        this.setLength(0);
        append(str);
        return this;
    }
    
    public void appendFormat(String format, Object... args) {
    	super.append(String.format(Locale.US, format, args));
    }
    
    public NSRange rangeOfString(String subStr) {
        String str = this.toString();
        // When the substring is absent, indexOf gives -1, so the range is {-1, subStr length};
        // "hello" with "lo" gives {3, 2}.
        int idx = str.indexOf(subStr);
        return new NSRange(idx, subStr.length());
    }
    
    public String substringFromIndex(int index) {
        return this.substring(index);
    }

    public void appendString(String string) {
        super.append(string);
    }
}
