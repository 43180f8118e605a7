/*
 * Sits between the input method and an EditText. Each editing call is first applied to the wrapped
 * connection, and then the field's full text and selection are reported through
 * F2NativeInterface.javaCommitText along with a mode code. Composing text is the one exception:
 * the raw composing text is reported before it is applied. A newline typed into a single-line
 * field becomes a key press instead of text. Key events, text queries, selection changes and
 * completions are only logged and passed on.
 */
package com.evvovel;

import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

class F2InputConnection extends InputConnectionWrapper  {
	 
    public F2InputConnection(InputConnection target, boolean mutable) {
        super(target, mutable);
    }
    
    /**
     * Last snapshot taken by updatePosition; a failed read leaves the earlier values in place.
     */
    public int selectionStart;
    public int selectionEnd;
    public String currentText;
    public EditText targetEditText;
    
    /**
     * Reads the selection first and the text second; any exception is swallowed, so callers then
     * send whatever the previous snapshot held.
     */
    void updatePosition() {
    	try {
        selectionStart = targetEditText.getSelectionStart();
        selectionEnd = targetEditText.getSelectionEnd();
        Editable editable = targetEditText.getText();
        currentText = editable.toString();
    	} catch (Exception e) {
    	}
    }
    
    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
    	Log.d("F2", "setComposingText " + text);	
		updatePosition();
		// Sends only the composing text with mode 0, not the whole field. The selection is read
		// before super applies the composition, so native sees the cursor from before this edit.
		F2NativeInterface.javaCommitText(text.toString(),  newCursorPosition, 0, selectionStart, selectionEnd);
    	return super.setComposingText(text, newCursorPosition);
    } 
    
    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
    	Log.d("F2", "commitText " + text);	
    	boolean r = true;
    	// Example: committing "\n" when getMaxLines() is 1 calls javaPressKey(0x0a), skips super,
    	// and returns true, so the newline never enters the field. A single "a" is committed and
    	// then reported with mode 4.
    	if (text.length() == 1) {
    		char character = text.charAt(0);
    		// a newline in a single-line field is sent as a key press
    		if (character == 0x0a  && targetEditText.getMaxLines() == 1) {
    			F2NativeInterface.javaPressKey(0x0a);
    		} else {
    			r = super.commitText(text, newCursorPosition);
    			// The snapshot is taken after the commit so currentText already contains the new
    			// text.
    			updatePosition();
    			F2NativeInterface.javaCommitText(currentText,  newCursorPosition, 4, selectionStart, selectionEnd);
    		}
    		
    	} else {
    		// Text of any other length, including empty text, is always committed and reported
    		// with mode 4.
    		r = super.commitText(text, newCursorPosition);
    		updatePosition();
            F2NativeInterface.javaCommitText(currentText,  newCursorPosition, 4, selectionStart, selectionEnd);
    	}
    	
    	return r;
    }
    
    @Override
    public boolean finishComposingText() {
    	Log.d("F2", "finishComposingText");
    	boolean r = super.finishComposingText();
    	updatePosition();
    	// After composing ends, the full text is reported with cursor position 0 and mode 4.
    	F2NativeInterface.javaCommitText(currentText,  0,  4, selectionStart, selectionEnd);
    	return r;
    }
    
    @Override
    public boolean setComposingRegion(int start, int end) {
    	Log.d("F2", "setComposingRegion");
    	boolean r = super.setComposingRegion(start, end);
    	updatePosition();
    	// Mode 3 carries the requested region start and end rather than the field's current
    	// selection.
    	F2NativeInterface.javaCommitText(currentText, 0, 3, start, end);
    	return r;
    }
    
    /**
     * Key events reach native code by another path, through NativeF2Activity.dispatchKeyEvent, not
     * here.
     */
    @Override
    public boolean sendKeyEvent(KeyEvent event) {
    	Log.d("F2", "sendKeyEvent " + event.getKeyCode());
    	return super.sendKeyEvent(event);
    }
    
    @Override
    public boolean deleteSurroundingText(int before, int after) {
        Log.d("F2", "deleteSurroundingText " + before + "->" + after);
        // Example: deleting before=1, after=0 on "abc" with the cursor at 3 reports "ab" with
        // selection 2,2.
        boolean r = super.deleteSurroundingText(before, after);
        updatePosition();
        F2NativeInterface.javaCommitText(currentText,  0, 4, selectionStart, selectionEnd);
        return r;
    }
    
    @Override
    public CharSequence getTextBeforeCursor(int n, int flags) {
        Log.d("F2", "getTextBeforeCursor for " + n);        
        return super.getTextBeforeCursor(n, flags);
    }
    
    @Override
    public boolean setSelection(int start, int end) {
    	Log.d("F2", "setSelection start  " + start + " " + end);
        return super.setSelection(start, end);
    }
    
    @Override
    public boolean commitCompletion(CompletionInfo text) {
        Log.d("F2", "commitCompletion");
        return super.commitCompletion(text);
    }    

}
