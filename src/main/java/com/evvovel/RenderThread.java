/*
 * Render thread for one wallpaper engine and the only thread that calls native rendering. Engine
 * callbacks on other threads take the mutex and either set flags or append events. Each loop
 * iteration applies them in a fixed order: set window, free window, init display, resize,
 * visibility, then events. The frame is drawn outside the lock. Before the loop, run builds
 * F2Functions, registers itself with javaSetService and calls javaInitCore. The finally block
 * always terminates the display and F2Functions.
 */
package com.evvovel;

import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.ArrayList;

class RenderThread extends Thread {

	public WallpaperService service;
	/**
	 * Guards every flag and the event list. Each change is followed by notifyAll so that
	 * onSurfaceDestroyed can recheck its wait condition.
	 */
	private final RenderMutex mutex = new RenderMutex();
	/**
	 * First-in, first-out list: appended by onTouch and onOffsetsChanged, emptied only on the
	 * render thread.
	 */
	private ArrayList<F2WallpaperEvent> events = new ArrayList<F2WallpaperEvent>();
	private boolean isFinished = false;
	private boolean isPaused = false;
	public SurfaceHolder holder;
	public F2Functions functions;
	/**
	 * hasSurface together with isWaitingForSurface makes javaInitDisplay run once per new surface;
	 * the was* flags are one-shot requests that are cleared once handled.
	 */
	private boolean hasSurface;
	private boolean isWaitingForSurface;
	private boolean wasResize;
	private boolean isTherePossibleSurfaceChange;
	private boolean wasSurfaceJustDestroyed;
	private boolean wasVisibilityChanged;
	private int width;
	private int height;
	
	public Object functionsAsObject;
	public WallpaperService.Engine engine;
	
	// will be used to synchronize events
	private class RenderMutex { };
	
	RenderThread(WallpaperService service, WallpaperService.Engine engine) {
		super();
		this.holder = engine.getSurfaceHolder();
		this.service = service;
		this.engine = engine;
		this.hasSurface = false;
		// Starting as true means the first surface also triggers javaInitDisplay.
		this.isWaitingForSurface = true;
		this.wasResize = false;
		this.isTherePossibleSurfaceChange = false;
		this.wasSurfaceJustDestroyed = false;
		this.wasVisibilityChanged = false;
	}

	@Override
	public void run() {

		try {
			
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);			
			this.setPriority(Thread.MIN_PRIORITY);
			
			Log.v("F2 live wallpaper", "set java service");
			Looper.prepare();
			functions = new F2Functions(service, "service", null);
			functionsAsObject = functions;
			functions.onLoad();			
			// Native code gets this thread object before javaInitCore runs.
			F2NativeInterface.javaSetService(this);
			F2NativeInterface.javaInitCore();				
			
			// Each iteration runs the worker, sleeps if paused, applies requests, draws, then
			// sleeps 1000/wallpaperFPSLimit ms; for example, a limit of 30 gives 33 ms, and a
			// limit of 0 skips that sleep.
			while (true) {
				
				if (isFinished) break;
				
				// Runs on every iteration, including while paused.
				F2NativeInterface.javaBackgroundWorker();
				
				if (isPaused)
					Thread.sleep(functions.wallpaperSleepPause);											
				
				// process orders
				synchronized (mutex) {					
					
					// Example: onSurfaceCreated sets hasSurface and this flag, so the next
					// iteration calls javaSetWindow and then, because isWaitingForSurface is still
					// true, javaInitDisplay.
					if (isTherePossibleSurfaceChange) {
						Log.v("F2 live wallpaper", "set surface");
						// The surface comes from the engine's holder at this moment; a null
						// surface is logged and still passed on.
						Surface surface = engine.getSurfaceHolder().getSurface();
						if (surface == null) 
							Log.v("F2 live wallpaper", "cant get surface");
						F2NativeInterface.javaSetWindow(surface);
						isTherePossibleSurfaceChange = false;
					}
					
					// Clearing this flag, followed by notifyAll at the end of the block, releases
					// onSurfaceDestroyed from its wait.
					if (wasSurfaceJustDestroyed) {
						Log.v("F2 live wallpaper", "destroy surface");
						F2NativeInterface.javaFreeWindow(); 
						wasSurfaceJustDestroyed = false;
					}
					
					// Ensures the next surface triggers display init again once the surface is
					// gone.
					if ((!hasSurface) && (!isWaitingForSurface)) {
						isWaitingForSurface = true;
					}
					
					if (hasSurface && isWaitingForSurface) {
						Log.v("F2 live wallpaper", "init display");
						F2NativeInterface.javaInitDisplay();
						isWaitingForSurface = false;
					}
					
					if (wasResize) {
						Log.v("F2 live wallpaper", "Resize");
						F2NativeInterface.javaResize(width, height); 
						wasResize = false;
					}
					
					if (wasVisibilityChanged) {
						// Sends only the latest state, so a pause then a resume between iterations
						// sends a single true.
						F2NativeInterface.javaSetVisibility(!isPaused);
						wasVisibilityChanged = false;						
					}
										
					if (!isPaused) {												
					}
					
					// Drains every queued event in order while holding the lock; engine callbacks
					// that try to enqueue block until it finishes.
					while (true) {
						// process events even on paused wallpaper
						if (events.size() > 0) {
				            events.get(0).fire();				        
				            events.remove(0);
				        } else {
				            break;
				        }
					}					

					// notify waiting threads that the actions were processed
					mutex.notifyAll();
					
				}
				
				// Drawing happens outside the lock so engine callbacks are not held up for a whole
				// frame.
				if (!isPaused && hasSurface) {
					boolean wasFrameOk = F2NativeInterface.javaDrawFrame();
					synchronized (mutex) {
						// Rechecked under the lock because a pause or surface loss may have
						// happened during the draw; recovery (terminate, set window, init) runs
						// only if the surface is still active.
						if ((!wasFrameOk) && (!isPaused) && hasSurface) {
							Log.v("F2 live wallpaper", "Surface was lost");
							F2NativeInterface.javaTermDisplay();
							F2NativeInterface.javaSetWindow(this.engine.getSurfaceHolder().getSurface()); 
							F2NativeInterface.javaInitDisplay();
						}
						mutex.notifyAll();
					}
				}
				// Throttle frame rate
				if (functions.wallpaperFPSLimit != 0) Thread.sleep(1000 / functions.wallpaperFPSLimit);
			}
			
		} catch (Exception e) {
			// Any exception ends the loop, including an InterruptedException from one of the
			// sleeps.
			Log.v("F2 live wallpaper", "render loop stopped", e);
		} finally {
			// Runs on every exit path, so native display termination and functions.terminate
			// happen once whenever the loop ends.
			synchronized (mutex) {
				// release resources
				F2NativeInterface.javaTermDisplay();
				functions.terminate();
				mutex.notifyAll();
			}
		}

	}
	
	/**
	 * Only flags the change; the loop sends javaSetVisibility(false) later.
	 */
	public void onPause() {
		synchronized (mutex) {
			this.isPaused = true;
			this.wasVisibilityChanged = true;
			mutex.notifyAll();
		}
	}

	public void onResume() {
		synchronized (mutex) {
			this.isPaused = false;
			this.wasVisibilityChanged = true;
			mutex.notifyAll();
		}
	}	

	public void onResize(SurfaceHolder holder, int width, int height) {
		synchronized (mutex) {
			this.holder = holder;
			// Several resizes before the loop runs collapse into one, so javaResize gets only the
			// last size.
			this.wasResize = true;
			this.width = width;
			this.height = height;
			mutex.notifyAll();
		}
	}	
	
	public void onExit() {
		synchronized (mutex) {
			// The join happens outside the lock, because the loop's finally block needs the mutex
			// to finish.
			this.isFinished = true;
			mutex.notifyAll();
		}
		try {
			this.join();
		} catch (Exception e) {
			// Restores the interrupt status when the join is interrupted.
			Thread.currentThread().interrupt(); // Keep interrupted status
		}
	}
	
	public void onSurfaceCreated(SurfaceHolder holder) {
		synchronized (mutex) {
			this.hasSurface = true;
			this.holder = holder;
			this.isTherePossibleSurfaceChange = true;
			mutex.notifyAll();
		}
	}	
	
	public void onSurfaceDestroyed() {
		synchronized (mutex) {
			this.wasSurfaceJustDestroyed = true;
			this.hasSurface = false;
			this.isWaitingForSurface = true;
			mutex.notifyAll();
			
			// mutex.wait releases the lock, so the loop can free the window. The wait ends once
			// that is done, or when the thread has died or been asked to finish.
			while (
				this.wasSurfaceJustDestroyed &&
				this.isAlive() &&
				(!this.isFinished)) {
				try {
					mutex.wait();
				} catch (InterruptedException e) {
						Thread.currentThread().interrupt(); // Keep interrupted status
				}
			}
		}
	}
	
	public void onTouch(int touchAction, int x, int y) {
		synchronized (mutex) {
			// Touch codes come from the engine: 0 down, 1 up, 2 move, 3 tap.
			F2WallpaperEvent e = new F2WallpaperEvent();
			e.action = F2WallpaperEventType.EVENT_TOUCH;
			e.x = x;
			e.y = y;
			e.touchAction = touchAction;
			events.add(e);
			mutex.notifyAll();
		}
	}
	
	public void onOffsetsChanged(float xOffset, float yOffset,
			float xOffsetStep, float yOffsetStep,
			int xPixelOffset, int yPixelOffset) {
		synchronized (mutex) {
			// Carries all six offset values so the event can be fired later with exactly what the
			// engine reported.
			F2WallpaperEvent e = new F2WallpaperEvent();
			e.action = F2WallpaperEventType.EVENT_BACK_OFFSET_CHANGE;
			e.xOffset = xOffset;
			e.yOffset = yOffset;
			e.xOffsetStep = xOffsetStep;
			e.yOffsetStep = yOffsetStep;
			e.xPixelOffset = xPixelOffset;
			e.yPixelOffset = yPixelOffset;
			events.add(e);
			mutex.notifyAll();
		}
	}
	
}
