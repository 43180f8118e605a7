/*
 * Live wallpaper service. Each engine owns one RenderThread, and that thread alone drives native
 * rendering. Engine callbacks only record state changes or queue events on it. onCreate starts the
 * thread and onDestroy blocks until it ends. The surface callbacks call into the renderer before
 * calling super, so the render thread sees new surfaces first and has already freed a destroyed
 * one.
 */
package com.evvovel;

import android.app.WallpaperManager;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class F2WallpaperService extends WallpaperService {
	
	@Override
	public Engine onCreateEngine() {
		
		 // Lowers the priority of the thread that calls onCreateEngine, not the render thread.
		 android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		 F2WallpaperEngine engine = new F2WallpaperEngine();
		 // Must be set before the engine's onCreate runs, because onCreate passes it to
		 // RenderThread.
		 engine.service = this;
		 return engine;
	}
	
	/**
	 * Actual wallpaper engine
	 */
	class F2WallpaperEngine extends Engine {
		
		/**
		 * Created in onCreate; every other callback assumes it already exists.
		 */
		private RenderThread renderer;		
		public WallpaperService service;
						
		public F2WallpaperEngine () {
			super();
			// Without this the engine would not receive onTouchEvent calls.
			setTouchEventsEnabled(true);
		}
		
		@Override
		public void onVisibilityChanged(boolean visible) {
			// Pausing or resuming only sets flags; the render thread sends the visibility to
			// native on its next loop.
			if (visible) {
				renderer.onResume();
				Log.v("F2 live wallpaper", "Resume");
			} else {
				renderer.onPause();
				Log.v("F2 live wallpaper", "Pause");
			}
			super.onVisibilityChanged(visible);
		}
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			Log.v("F2 live wallpaper", "onCreate");
			// Core initialization happens on this new thread, not on the caller's thread.
			renderer = new RenderThread(service, this);		
			renderer.start();
		}
		
		@Override
		public void onDestroy () {
			super.onDestroy();
			// Blocks until the render loop has exited and its cleanup has run.
			renderer.onExit();
		}
		
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			Log.v("F2 live wallpaper", "onSurfaceChanged");
			// Only stores the size; javaResize runs later on the render thread.
			renderer.onResize(holder, width, height);
			super.onSurfaceChanged(holder, format, width, height);
			
		}
		
		@Override
		public void onSurfaceCreated(android.view.SurfaceHolder holder) {
			// The next loop iteration passes the surface to javaSetWindow and then calls
			// javaInitDisplay.
			renderer.onSurfaceCreated(holder);
			super.onSurfaceCreated(holder);
			Log.v("F2 live wallpaper", "onSurfaceCreated");
		}
		
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {					
			// Waits until the render thread has called javaFreeWindow, so native code has released
			// the window before super runs.
			renderer.onSurfaceDestroyed();			
			super.onSurfaceDestroyed(holder);
			Log.v("F2 live wallpaper", "onSurfaceDestroyed");
		}
		
		@Override
		public Bundle onCommand(String action, int x, int y, int z,
				Bundle extras, boolean resultRequested) {
			// Taps are the only command handled; null is returned for every command.
			if (action.equals(WallpaperManager.COMMAND_TAP))
			{
				// touch action 3 marks a tap
				renderer.onTouch(3, x, y);
				Log.v("F2 live wallpaper", "onCommand -> TAP");
			}
			return null;
		}
		
		@Override
		public void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
			// The action index points at the pointer that changed; for ACTION_MOVE it is 0, so
			// only the first pointer's position is reported.
			int pointerIndex = event.getActionIndex();
			int x = (int)event.getX(pointerIndex);
			int y = (int)event.getY(pointerIndex);
			int touchAction;
			// Example: a second finger going down gives ACTION_POINTER_DOWN, which is sent as
			// action 0 with that finger's coordinates. Cancel and all other actions are ignored.
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN: {
				touchAction = 0;
				renderer.onTouch(touchAction, x, y);
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP: {
				touchAction = 1;
				renderer.onTouch(touchAction, x, y);
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				touchAction = 2;
				renderer.onTouch(touchAction, x, y);
				break;
			}
			}
		}
		
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
			// Queued as an event, so native sees it in order with the touches.
			renderer.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
		}
		
	}	
	
}
