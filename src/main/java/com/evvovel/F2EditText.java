/*
 * Text field that always reports itself as a text editor and wraps its input connection in
 * F2InputConnection, so edits from the soft keyboard are applied to the field and then reported to
 * native code.
 */
package com.evvovel;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class F2EditText extends EditText {

	static boolean newIsMultiline;
	static int newSelectionEnd;
	static int newSelectionStart;
	static String newText;
	
	public F2EditText(Context context) {
		super(context);
	}
	
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        Log.v("F2", "onCreateInputConnection");       
        F2InputConnection con = new F2InputConnection(super.onCreateInputConnection(outAttrs), true);    
        // The wrapper reads the selection, the text and the max line count back from this field
        // after each edit, so it needs this link.
        con.targetEditText = this;
        return con; 
    }
    
    @Override
    public boolean onCheckIsTextEditor() {    	
        // Returning true lets an input method attach to this view even when the framework would
        // not treat it as editable.
        return true;
    } 
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	return super.onTouchEvent(event);
    }

}
