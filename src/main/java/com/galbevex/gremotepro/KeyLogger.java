/*
 * Text field that forwards key input to a Handler as messages with what 75 and the KeyEvent as
 * obj, rather than only editing its own text. Hardware keys arrive through onKeyDown and onKeyUp.
 * Soft keyboard input goes through a custom InputConnection that turns committed text, deletes and
 * editor actions into key events. setHandler must be called before any input arrives, because
 * forwarding uses mHandler without a null check.
 */
package com.galbevex.gremotepro;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class KeyLogger extends EditText {

	Handler mHandler;
	InputConnection ic=null;
	/**
	 * Set by setHwKeyboardOpened; while it is true only the keys accepted by isAllowedKey are
	 * forwarded.
	 */
	boolean mHwKeyboardOpened;
	
	public KeyLogger(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * True for back, the four d-pad directions and center, volume up and down, and delete; false
	 * for every other key.
	 */
	private boolean isAllowedKey(int KeyCode){
		boolean result=false;
		
		switch(KeyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_DEL:
			result = true;
			break;
		}
		return result;
	}
	
	public void setHwKeyboardOpened(boolean v){
		mHwKeyboardOpened=v;
	}
	
	//forwards the key event to the handler; with a hardware keyboard open only navigation keys pass
	private void forwardKeyEvent(KeyEvent e){
		if (mHwKeyboardOpened){
			if (!isAllowedKey(e.getKeyCode())){
				return;
			}
		}
		Message msg=new Message();
		msg.what=75;
		msg.obj = e;
		mHandler.sendMessage(msg);
	}
	
	public void setHandler(Handler h)
	{
		mHandler=h;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		forwardKeyEvent(event);				
		// The event still goes to EditText afterwards, so the field also handles it in the usual
		// way.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		forwardKeyEvent(event);
		
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	   public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// The connection is built once and reused, so every later call hands the same object to
		// the input method; false tells BaseInputConnection that this view is not a full editor.
		if (ic==null) {
		ic = new BaseInputConnection(this, false){
			// Most overrides here do nothing and return false, null or 0, so the input method gets
			// no editing, text or selection from this field.
			@Override
			public boolean beginBatchEdit() {
				return false;
			}

			@Override
			public boolean clearMetaKeyStates(int states) {
				return false;
			}

			@Override
			public boolean commitCompletion(CompletionInfo text) {
				return false;
			}

			@Override
			public boolean commitText(CharSequence text, int newCursorPosition) {
				// Each character is mapped to key events of the built-in keyboard, and getEvents
				// returns null for text it cannot type, in which case nothing is sent. Example:
				// "a" yields a down and an up event for KEYCODE_A.
				KeyCharacterMap km = KeyCharacterMap.load(KeyCharacterMap.BUILT_IN_KEYBOARD);
		        KeyEvent[] ke = km.getEvents(text.toString().toCharArray());
		        if (ke != null && ke.length > 0) {
		            for (int i = 0; i < ke.length; i++) {
		                forwardKeyEvent(ke[i]);
		            }
		        }
				// The super method is never called, so committed text does not land in the field
				// itself.
				return false;
			}

			@Override
			public boolean deleteSurroundingText(int leftLength, int rightLength) {
				// The requested lengths are ignored; each delete request becomes a single DEL
				// press and release.
				KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
				KeyEvent keyUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);
		        forwardKeyEvent(keyEvent);
		        forwardKeyEvent(keyUp);
				return false;
			}

			@Override
			public boolean endBatchEdit() {
				return false;
			}

			@Override
			public boolean finishComposingText() {
				return false;
			}

			@Override
			public int getCursorCapsMode(int reqModes) {
				return 0;
			}

			@Override
			public ExtractedText getExtractedText(
					ExtractedTextRequest request, int flags) {
				return null;
			}

			@Override
			public CharSequence getTextAfterCursor(int n, int flags) {
				return null;
			}

			@Override
			public CharSequence getTextBeforeCursor(int n, int flags) {
				return null;
			}

			@Override
			public boolean performContextMenuAction(int id) {
				return false;
			}

			@Override
			public boolean performEditorAction(int editorAction) {
				
				// Any editor action, such as Done or Go, is sent as one Enter press and release.
				KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
				KeyEvent keyUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER);
				forwardKeyEvent(keyEvent);
				forwardKeyEvent(keyUp);
				
				return false;
			}

			@Override
			public boolean performPrivateCommand(String action, Bundle data) {
				return false;
			}

			@Override
			public boolean reportFullscreenMode(boolean enabled) {
				return false;
			}

			@Override
			public boolean sendKeyEvent(KeyEvent event) {
				forwardKeyEvent(event);
				return false;
			}

			@Override
			public boolean setComposingText(CharSequence text, int newCursorPosition) {
				return false;
			}

			@Override
			public boolean setSelection(int start, int end) {
				return false;
			}

		};
		}
        return ic;
    }
	}
