/*
 * A drawing view that records a handwritten signature while rendering it: each accepted touch
 * event adds x, flipped y, touch size, a relative time and an action code to parallel lists, and
 * strokes are painted into an offscreen bitmap. Lifting the pen starts a two-second timer, and
 * touching again before it fires cancels it, so several strokes form one signature. When the timer
 * fires, a Handler sends the samples to the listener as a RawSignature through
 * onSignatureFinished. onSizeChanged must run before clear() or any touch, since it creates the
 * bitmap and canvas they use.
 */
package org.talvador.biometrics.signature.acquisition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.talvador.biometrics.signature.patterns.FeaturesSet;
import org.talvador.biometrics.signature.patterns.RawSignature;
import org.talvador.biometrics.signature.patterns.SignatureFeature;
import org.talvador.biometrics.signature.util.NativeUtils;

public class GradiantCaptureSignature extends View  {			

	/**
	 * Minimum movement in pixels along either axis before touchMove extends the path; smaller
	 * moves are not drawn but are still recorded as samples.
	 */
	private static final float TOUCH_TOLERANCE = 4;
	private static String pathResources;
	
	static {
		pathResources = NativeUtils.load();
	}

	/**
	 * Offscreen bitmap holding finished strokes; mCanvas draws into it and onDraw copies it to the
	 * screen.
	 */
	private Bitmap mBitmap;
	private Canvas mCanvas;
	/**
	 * Stroke in progress, drawn over the bitmap on each onDraw until touchUp commits it.
	 */
	private Path mPath=null;
	private int mInkColor;
	private float mX, mY;
	private Paint mPaint;
	private Paint mBitmapPaint;	

	private ScheduledFuture<?> mTimerHandle;
	private boolean mSigningStarted = false;
	private boolean mTimerRunning = false;
	
	/**
	 * Parallel sample lists, one entry each per accepted touch event; encapsulateSignature relies
	 * on their equal lengths, and clearSamples empties them together.
	 */
	private ArrayList<Float> mXCoordinates = new ArrayList<Float>();
	private ArrayList<Float> mYCoordinates = new ArrayList<Float>();
	private ArrayList<Integer> mPressure = new ArrayList<Integer>();
	private ArrayList<Float> mTouchArea = new ArrayList<Float>();
	private ArrayList<Float> mTimeStamps = new ArrayList<Float>();
	
	private final ScheduledExecutorService scheduler =  Executors.newScheduledThreadPool(1);	
	private ISignatureCaptureListener mCaptureListener;	
	/**
	 * Event time of the first touch since the last clear(), or 0 when there has been none; every
	 * timestamp is measured from it.
	 */
	private long mLastSystemTime = 0;
	private float mLastTimeStamp = 0.0f;
	/**
	 * True from touchStart until the stroke moves past TOUCH_TOLERANCE, telling touchUp to draw a
	 * dot instead of a path.
	 */
	private boolean mDrawPoint = false;
	private boolean DEBUG = false;
	
	//Engineering option
	//When true, the end-of-signature timer is not used
	private boolean isSpoofing = false;

	//View dimensions
	private int currentWidth = -1;
	/**
	 * Both stay -1 until the first onSizeChanged; currentHeight is used to flip y so the origin is
	 * at the bottom.
	 */
	private int currentHeight = -1;
	
	private Context mContext = null;
	
	private final String TAG = "GCaptureSignature";
	
	/**
	 * Signature capture class constructor.
	 * @param context Context used when calling the engine (usually the Activity managing the view).
	 */	
	public GradiantCaptureSignature (Context context) { 
		super(context);
		mContext = context;	

		mInkColor = Color.BLACK;
		setBackgroundColor(Color.TRANSPARENT);
		
		mPath =  new Path();
	    mBitmapPaint = new Paint(Paint.DITHER_FLAG);

	    mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(mInkColor);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);	
		mPaint.setStrokeWidth(5);
			
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inPreferredConfig = Bitmap.Config.ARGB_8888;

	}
	
	/**
	 * Add a signature listener
	 * @param l receiver object implementing ISignatureCaptureListener interface
	 */
	public void setEventListener(ISignatureCaptureListener l) 
	{
		mCaptureListener = l;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		currentWidth = w;
		currentHeight = h;
		// The bitmap is recreated at the new size, so any drawn signature is lost, and clear()
		// drops its samples too.
		mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);
		clear();
		if (mCaptureListener != null) {
			mCaptureListener.onSignatureReady();
		}
	}
	
	/**
	 * Customize signature capture paint. 
	 * @param color Signature color according to Android specification: http://developer.android.com/reference/android/graphics/Color.html.
	 * @param strokeWidth Signature stroke width.
	 */
	public void setSignatureInking (int color, int strokeWidth) 
	{
		mPaint.setColor(color);
		mPaint.setStrokeWidth(strokeWidth);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		float timeStamp; 

		if(mLastSystemTime != 0){
			timeStamp = event.getEventTime()-mLastSystemTime;
			// A sample whose relative time repeats an earlier one or is not later than the last
			// one is drawn but not recorded, so the time series stays strictly increasing.
			// Example: events at 1000, 1016 and 1016 ms give times 0, 16 and 16, and the third is
			// discarded.
			if (mTimeStamps.contains(timeStamp) || timeStamp <= mTimeStamps.get(mTimeStamps.size()-1)) {
				Log.e(TAG, "Time collision avoided: " + timeStamp + " --> Discarded");
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchStart(event.getX(), event.getY());
					invalidate();
					break;
				case MotionEvent.ACTION_MOVE:
					touchMove(event.getX(), event.getY());
					invalidate();
					break;
				case MotionEvent.ACTION_UP:
					touchUp();
					invalidate();
					break;
				default:
					invalidate();
					break;
				}
				return true;
			} else {
				mLastTimeStamp = timeStamp;
			}

		} else {
			// The first event after clear() becomes time zero.
			mLastTimeStamp = 0.0f;
			mLastSystemTime = event.getEventTime();
		}
	
		//Obtenim les coordenades del punt
		mXCoordinates.add(event.getX());
		// Y is flipped to grow upward: with a height of 400, a touch at y=100 is stored as 300.
		mYCoordinates.add(currentHeight-event.getY());
		
		mTouchArea.add(event.getSize());
		mTimeStamps.add(mLastTimeStamp);
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The pressure list stores an action code, not a force: 0 for down, 1 for move, 2 for
			// up, and the raw action value for any other event.
			mPressure.add(0);
			touchStart(event.getX(), event.getY());
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			mPressure.add(1);
			touchMove(event.getX(), event.getY());
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			mPressure.add(2);
			touchUp();
			invalidate();
			break;
		default:
			mPressure.add(event.getAction());
			invalidate();
			break;

		}
		
		return true;
	}	
	
	private void setTimerRunning (boolean running) {
		this.mTimerRunning = running;
	}
	
	/**
	 * Erase previous signature pattern.
	 */
	public void clear () {

		mBitmap.eraseColor(Color.TRANSPARENT);

		Paint ps = new Paint();
		ps.setColor(mInkColor);
		ps.setFlags(Paint.ANTI_ALIAS_FLAG);
		
		// Resetting mLastSystemTime makes the next touch start a new time base at zero, and
		// resetting mSigningStarted lets it report onSignatureStarted again.
		mLastTimeStamp = 0.0f;
		mLastSystemTime = 0;
		clearSamples();
		invalidate();
		System.gc();
		mSigningStarted = false;
	}
	
	private void clearSamples () {
		mXCoordinates.clear();
		mYCoordinates.clear();
		mTimeStamps.clear();
		mPressure.clear();
		mTouchArea.clear();
	}
	
	//Timer to detect the end of the sample acquisition
	private void startTimer () {
	    // Fires first two seconds after the pen lifts, then every two seconds until cancelled.
	    mTimerHandle = scheduler.scheduleAtFixedRate(signingTimer, 2, 2, TimeUnit.SECONDS);	    
	}
	
	private void stopTimer () {
		// Cancels only when a timer was started; mTimerHandle stays null until the first touchUp.
		if (mTimerRunning)
			mTimerHandle.cancel(true);
	}
	
	final Runnable signingTimer = new Runnable() {
		  public void run() {
			  // Posting to the Handler moves the listener call off the scheduler thread onto the
			  // looper of the thread that constructed this view.
			  updateUI.sendEmptyMessage(0);
		  }
	  
		  private Handler updateUI = new Handler() {
		    @Override
		      public void dispatchMessage(Message msg) {

		    	  //Llamamos al listener de captura de firma enviándole el patrón de firma
		    	  if (mCaptureListener!=null) {
		    		  File myFile;  
		    		  if (DEBUG) {
		    			  myFile = new File(Environment.getExternalStorageDirectory(), "signatures.txt");
		    			  if (!myFile.exists())
		    			  {
		    			     try {
									myFile.createNewFile();
								} catch (IOException e) {
									e.printStackTrace();
								}
		    			  }
		    			  FileWriter fileWriter;
						try {
							fileWriter = new FileWriter(myFile, true);
							BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
			    			  bufferedWriter.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
		            	  
			    		  }
		    			
		    		  // Reports every sample recorded since the last clear(), across all strokes;
		    		  // the samples are not emptied here, so a later report still includes them
		    		  // unless clear() runs first.
		    		  mCaptureListener.onSignatureFinished(encapsulateSignature());
	    		  }

		    	  //La firma ha terminado: se detiene el temporizador
		    	  setTimerRunning(false);
		    	  // Cancelling after the first run makes the fixed-rate schedule act as a one-shot
		    	  // timer.
		    	  mTimerHandle.cancel(true);
		    	  
		    	  super.dispatchMessage(msg);
		      }
		  };
	};
	
	private void touchStart (float x, float y) {
		// onSignatureStarted fires only once per signature, on the first stroke after clear().
		if (!mSigningStarted) {
			mSigningStarted = true;
			if (mCaptureListener != null) {
				mCaptureListener.onSignatureStarted();
			}
		}
		mPath.reset();
		mPath.moveTo(x, y);
	    mX = x;
	    mY = y;
	    mDrawPoint = true;
	    
	    //Si se devuelve el control, se debe parar el temporizador
	    //de la anterior firma
	    if (!isSpoofing)
	    	if (mTimerRunning) {
	    		// A new stroke within the two seconds cancels the pending timer, so it joins the
	    		// same signature.
	    		stopTimer();
	    		mTimerRunning = false;
	    	}
	}
	
	private void touchMove (float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		// Example: a move from x=10 to x=16 (dx 6) adds a curve with control point 10 that ends at
		// the midpoint 13; a move to 12 (dx 2) leaves the path unchanged.
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
			mX = x;
			mY = y;
			mDrawPoint = false;
		}
	}
	
	private void touchUp () {
		if(mDrawPoint) {
			mCanvas.drawPoint(mX, mY, mPaint);
		}
		else 
		{
			mPath.lineTo(mX, mY);
			mCanvas.drawPath(mPath, mPaint);
	        // kill this so we don't double draw
			mPath.reset();
		}
		
	    //Comenzamos el proceso del temporizador cuando se levanta el lápiz
	    if (!isSpoofing)
	    {
	    	// Each pen lift starts a fresh timer, which touchStart cancels when another stroke
	    	// begins.
	    	mTimerRunning = true;
			startTimer();
	    }
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.drawBitmap( mBitmap, 0, 0, mBitmapPaint);
		
		if(mPath != null){
			canvas.drawPath(mPath, mPaint);
			}
	}

	private RawSignature encapsulateSignature() 
	{
		
		// Transform samples to arrays
		float[] x = new float[mXCoordinates.size()];
		float[] y = new float[mYCoordinates.size()];
		float[] t = new float[mTimeStamps.size()];
		float[] p = new float[mPressure.size()];
		float[] az =  null;
		float[] el =  null;
		

		// The lists have equal lengths because onTouchEvent appends to each one for every accepted
		// event; touch size is not part of the result.
		for(int i=0; i<mXCoordinates.size(); i++) {
			x[i] = mXCoordinates.get(i);
			y[i] = mYCoordinates.get(i);
			t[i] = mTimeStamps.get(i);
			p[i] = mPressure.get(i);
		}
		
		RawSignature sampledSignature = new RawSignature();
		FeaturesSet rawFeaturesSet = new FeaturesSet();

		SignatureFeature xFeat, yFeat, tFeat, pFeat, azFeat, elFeat;
		
		// X and Y range from the view's minimum size to its current size, and pressure spans the 0
		// to 2 action codes; time, azimuth and elevation use -1 bounds, and azimuth and elevation
		// carry no samples.
		xFeat = new SignatureFeature(x, getMinimumWidth(), currentWidth, true);
		yFeat = new SignatureFeature(y, getMinimumHeight(), currentHeight, true);
		tFeat = new SignatureFeature(t, -1.0f, -1.0f, true);
		pFeat = new SignatureFeature(p, 0.0f, 2.0f, false);
		azFeat = new SignatureFeature(az, -1.0f, -1.0f, false);
		elFeat = new SignatureFeature(el, -1.0f, -1.0f, false);
		
		rawFeaturesSet.setXFeature(xFeat);
		rawFeaturesSet.setYFeature(yFeat);
		rawFeaturesSet.setTimeFeature(tFeat);
		rawFeaturesSet.setPressureFeature(pFeat);
		rawFeaturesSet.setAzimuthFeature(azFeat);
		rawFeaturesSet.setElevationFeature(elFeat);

		sampledSignature.setRawFeaturesSet(rawFeaturesSet);

		return sampledSignature;
	}
}
