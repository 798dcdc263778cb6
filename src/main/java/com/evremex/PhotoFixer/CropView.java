/*
 * Shows a bitmap with a crop selection drawn over it and lets the user edit that selection by
 * touch. The selection is four corners stored in units of 1/10000 of the image width and height. A
 * touch-down picks a target with pickCorner. Each move then rebuilds the corners from the snapshot
 * taken at touch-down and passes them to clampCorners or constrainCorner, which keep the selection
 * rectangular and, depending on cropMode, at a fixed aspect ratio; perspective mode leaves the
 * quadrilateral free. Drawing and hit testing both convert corners to image pixels and then
 * through the image matrix that fitImageMatrix sets. setImageBitmap supplies the image size and
 * setCorners the corner array.
 */
package com.evremex.PhotoFixer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

@SuppressLint("NewApi")
public class CropView extends ImageView {

	/**
	 * Last non-null bitmap given to setImageBitmap.
	 */
	private Bitmap bitmap;
	private final int frameColor = Color.rgb(0,0,255);
	private final int activeColor = Color.rgb(255,0,0);
	private final int inactiveFillColor = Color.rgb(192,192,255);
	private final int activeFillColor = Color.rgb(255,192,192);
	/**
	 * Zoom factor applied around the finger while a single corner is dragged in perspective mode.
	 */
	final float dragScale;

	/**
	 * -1 means no target, -2 means the whole selection is moving, and 0 to 3 index the dragged
	 * corner.
	 */
	private int activeCorner = -1;
	private float downX,downY;
	/**
	 * Values run from 0 to 10000, the image edges; constrainCorner treats the order as 0 top-left,
	 * 1 top-right, 2 bottom-right, 3 bottom-left when it aligns neighbours.
	 */
	private Point corners[] = new Point[4]; 
	/**
	 * Copy taken at touch-down; moves are applied to this copy with the total finger offset, so
	 * small steps are never summed.
	 */
	private Point saved_corners[] = new Point[4]; 
	/**
	 * Only reset by setImageBitmap and read by getAngle.
	 */
	private float angle = 0.0f;
	final float handleRadius = 10f;
	final float touchSlop = 8f;
	/**
	 * Zero until a bitmap is set; constrainSelection returns early while it is zero.
	 */
	private int imageWidth = 0;
	private int imageHeight;
	Croper.CropMode cropMode = Croper.CropMode.CROP_LOCK;
	float aspectX,aspectY;
	long downTime;
	/**
	 * Captured at the first touch-down and never cleared afterwards.
	 */
	private Matrix startMatrix;
	private Activity activity;

	public CropView(Context context) {
		super(context);
		dragScale = 1.5f;
		// The cast needs an Activity context; any other Context throws ClassCastException.
		activity = (Activity)context;
		setScaleType(ScaleType.MATRIX);
		setFocusable(true);
		setFocusableInTouchMode(true);
		// The error is swallowed so construction still succeeds where setLayerType does not exist.
		try {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		catch(NoSuchMethodError exception) {
		}
	}

	public CropView(Context context, AttributeSet attrs) {
		super(context, attrs);
		dragScale = 1.5f;
		activity = (Activity)context;
		setScaleType(ScaleType.MATRIX);
		setFocusable(true);
		setFocusableInTouchMode(true);
		try {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		catch(NoSuchMethodError exception) {
		}
	}

	private void pickCorner(float x, float y) {
		// Starts far above any threshold so the first corner always becomes the closest.
		float min_dist = 256.0f*256*256;
		int closest = -1;
		try {
			float[] p = new float[8];
			for(int i=0; i<4; i++) {
				p[2*i] = (float)corners[i].x * imageWidth/ 10000.0f;
				p[2*i+1] = (float)corners[i].y * imageHeight / 10000.0f;
			}
			Matrix m = getImageMatrix();
			m.mapPoints(p);  // transform corners to view
			for(int i=0; i<4; i++) {
				float px=p[2*i];
				float py=p[2*i+1];
				float dist=(px-x)*(px-x)+(py-y)*(py-y);
			    if (dist < min_dist) {
			        min_dist = dist;
			        closest = i;
			    }
			}
	    	// The corner hit radius is one eighth of the smaller view side; in an 800 by 1200 view
	    	// that is 100 px, compared as the squared distance 10000.
	    	int w = Math.min(getHeight(),getWidth())/8;
	    	float m_dst = 1.0f*w*w;
	    	// The inner grab area is the selection shrunk on every edge by one eighth of its
	    	// smaller side, so touches near the border still reach the corners.
	    	int bw = Math.min(getSelH(),getSelW())/8;
	    	RectF r = new RectF((bw+getSelX())*imageWidth/10000, (bw+getSelY())*imageHeight/10000,(getSelX()+getSelW()-bw)*imageWidth/10000, (getSelY()+getSelH()-bw)*imageHeight/10000);
	        m.mapRect(r);
	        // the inner part of the selection takes precedence over the corners
	        if (r.contains(x, y)) {
	        	activeCorner = -2;
	        }
	        else if (min_dist < m_dst) {
		    	activeCorner= closest;
		    }
		    else
		    {
	        	activeCorner = -1;
		    }
		} catch(Exception ex) { 
			activeCorner = -1;
		} 
	}
	
	/**
	 * Moves all corners by one shared offset so none lies outside 0..10000, keeping the shape. For
	 * x values -300..4700 the first pass adds 300, giving 0..5000; the second pass acts only when
	 * some value exceeds 10000.
	 */
	private void clampCorners() {
		int minx=0;
		int miny=0;
		for(int i=0; i<4; i++) {
			minx=Math.max(minx,  -corners[i].x);
			miny=Math.max(miny,  -corners[i].y);
		}
		for(int i=0; i<4; i++) {
			corners[i].x += minx;
			corners[i].y += miny;
		}
        minx = 0;
        miny = 0;
		for(int i=0; i<4; i++) {
			minx=Math.min(minx,  10000-corners[i].x);
			miny=Math.min(miny,  10000-corners[i].y);
		}
		for(int i=0; i<4; i++) {
			corners[i].x += minx;
			corners[i].y += miny;
		}
	}

	/**
	 * Applies the crop mode after a single corner moved. The corner stays inside the image and at
	 * least 500 units (5 percent) from the opposite corner. Its two neighbours are aligned so the
	 * shape stays a rectangle, and in fixed-aspect modes the dragged corner moves again while the
	 * opposite one stays put.
	 */
	private void constrainCorner() {
		if ( cropMode == Croper.CropMode.CROP_PERSP) { 
			return;
		}
    	if (activeCorner == -1) { // move all
    		constrainSelection();
    		return;
    	}
    	// keep rect
		switch(activeCorner) {
		case 0:
			corners[0].x = Math.max(0, corners[0].x);
			corners[0].y = Math.max(0, corners[0].y);
			corners[0].x = Math.min(corners[2].x-500, corners[0].x);
			corners[0].y = Math.min(corners[2].y-500, corners[0].y);
			corners[1].y = corners[0].y;
			corners[3].x = corners[0].x;
			break;
		case 1:
			corners[1].x = Math.min(10000, corners[1].x);
			corners[1].y = Math.max(0, corners[1].y);
			corners[1].x = Math.max(corners[3].x+500, corners[1].x);
			corners[1].y = Math.min(corners[3].y-500, corners[1].y);
			corners[0].y = corners[1].y;
			corners[2].x = corners[1].x;
			break;
		case 2:
			corners[2].x = Math.min(10000, corners[2].x);
			corners[2].y = Math.min(10000, corners[2].y);
			corners[2].x = Math.max(corners[0].x+500, corners[2].x);
			corners[2].y = Math.max(corners[0].y+500, corners[2].y);
			corners[3].y = corners[2].y;
			corners[1].x = corners[2].x;
			break;
		case 3:
			corners[3].x = Math.max(0, corners[3].x);
			corners[3].y = Math.min(10000, corners[3].y);
			corners[3].x = Math.min(corners[1].x-500, corners[3].x);
			corners[3].y = Math.max(corners[1].y+500, corners[3].y);
			corners[2].y = corners[3].y;
			corners[0].x = corners[3].x;
			break;
		}
		if ( cropMode == Croper.CropMode.CROP_ANY) { // free selection
    		return;
    	}
		// Fitting works in image pixels times 10000 and shortens the side that is too long.
		// Example: a 4000 by 3000 image in lock mode with a 6000 by 4000 unit selection gives rw
		// 24e6 and rh 12e6. Since 24e6*3000 exceeds 12e6*4000, rw becomes 16e6, which is 4000
		// units.
		float a=aspectX, b=aspectY;
		// Lock mode uses the image's own proportions, so equal unit width and height result.
		if ( cropMode == Croper.CropMode.CROP_LOCK) {
			a=imageWidth;
			b=imageHeight;
		}
		int rw= ((corners[1].x - corners[0].x))*imageWidth;
		int rh= ((corners[3].y - corners[0].y))*imageHeight;
    	if (rw*b > rh*a) {
    		rw=(int) (rh * a/b);
    	}
    	else
    	{
    		rh=(int)(rw * b/a); 
    	}
    	rw/=imageWidth;
    	rh/=imageHeight;
		// The corner opposite the dragged one keeps its position.
		switch(activeCorner) {
		case 0:
			corners[0].y = corners[2].y - rh;
			corners[0].x = corners[2].x - rw;
			corners[1].y = corners[0].y;
			corners[3].x = corners[0].x;
			break;
		case 1:
			corners[1].y = corners[3].y - rh;
			corners[1].x = corners[3].x + rw;
			corners[0].y = corners[1].y;
			corners[2].x = corners[1].x;
			break;
		case 2:
			corners[2].y = corners[0].y + rh;
			corners[2].x = corners[0].x + rw;
			corners[3].y = corners[2].y;
			corners[1].x = corners[2].x;
			break;
		case 3:
			corners[3].y = corners[1].y + rh;
			corners[3].x = corners[1].x - rw;
			corners[2].y = corners[3].y;
			corners[0].x = corners[3].x;
			break;
		}
	}

    /**
     * Averages each pair of opposite edge coordinates to turn the corners into an axis-aligned
     * rectangle. In fixed-aspect modes it then shrinks that rectangle to the ratio around its
     * centre.
     */
    public void constrainSelection() {
   		if (imageWidth == 0) {
   			return;
   		}
		if ( cropMode == Croper.CropMode.CROP_PERSP) {
    		return;
    	}
		int l = (corners[0].x + corners[3].x)/2;
		int r = (corners[1].x + corners[2].x)/2;
		int t = (corners[0].y + corners[1].y)/2;
		int b = (corners[3].y + corners[2].y)/2;
		
		if ( cropMode == Croper.CropMode.CROP_ANY) { // free selection
			corners[0].x = corners[3].x = l;
			corners[1].x = corners[2].x = r;
			corners[0].y = corners[1].y = t;
			corners[3].y = corners[2].y = b;
    		return;
    	}
		float a=aspectX, b2=aspectY;
		if ( cropMode == Croper.CropMode.CROP_LOCK) {
			a = imageWidth;
			b2 =imageHeight;
		}
		int rw= (r-l)*imageWidth;
		int rh= (b-t)*imageHeight;
    	if (rw*b2 > rh*a) {
    		rw=(int) (rh * a/b2);
    	}
    	else
    	{
    		rh=(int)(rw * b2/a); 
    	}
    	rw/=imageWidth;
    	rh/=imageHeight;
		// Centres the shortened side in the old span: l 1000, r 7000 and rw 4000 give l 2000 and r
		// 6000.
		l = (l+r-rw)/2;
		r = l+rw;
		t = (t+b-rh)/2;
		b = t+rh;
		corners[0].x = corners[3].x = l;
		corners[1].x = corners[2].x = r;
		corners[0].y = corners[1].y = t;
		corners[3].y = corners[2].y = b;
	}
    
	/**
	 * Scales the image uniformly to fit the view minus a tenth of each dimension, then centres it.
	 * For a 1000 by 2000 view and a 4000 by 3000 image the space is 900 by 1800; width limits, so
	 * factor 0.225 yields 900 by 675 placed at 50, 662.5.
	 */
	void fitImageMatrix(int w, int h) {
		Matrix matrix = new Matrix();
		int border = w /10;
		int border2 = h /10;
		// The cross-multiplied test asks whether the image is relatively taller than the free
		// area; if so, height sets the factor.
		float factor = (imageHeight * (w - border) > (h - border2)* imageWidth ) ? (h - border2)/ ((float) imageHeight) : (w - border)/ ((float) imageWidth);
		matrix.postScale(factor, factor);
        matrix.postTranslate(
                (w - imageWidth * factor) / 2F,
                (h - imageHeight * factor) / 2F);
		setImageMatrix(matrix);
	}
	
	protected void drawCropFrame(Canvas canvas) {
		// Nothing is drawn until setCorners has supplied points.
		if (corners[0] == null) {
			return;
		}
		Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
		float[] p = new float[4 * 2];
		// Corners go from 1/10000 units to image pixels, then through the image matrix to view
		// pixels.
		for(int i=0; i<4; i++) {
			p[2*i] = (float)corners[i].x * imageWidth/ 10000.0f;
			p[2*i+1] = (float)corners[i].y * imageHeight/ 10000.0f;
		}
		getImageMatrix().mapPoints(p);
		DashPathEffect d = new DashPathEffect(new float[] {3,3}, 1);
		for(int i=0; i<4; i++) {
			paintStroke.setColor(frameColor);
			paintStroke.setPathEffect(d);
			paintStroke.setStrokeWidth(2.0f);

			float p1[] = new float[2];
			float p2[] = new float[2];
			p1[0] = p[2*i];
			p1[1] = p[2*i+1];
			// The last edge wraps from corner 3 back to corner 0, closing the outline.
			if (i+1<4) {
				p2[0] = p[2*(i+1)];
				p2[1] = p[2*(i+1)+1];
			}
			else
			{
				p2[0] = p[0];
				p2[1] = p[1];
			}
			canvas.drawLine(p1[0], p1[1], p2[0], p2[1], paintStroke); // draw line
			RadialGradient shader;
			float sa=0;
			float sw=0;
			// Each handle is a 270 degree wedge whose start angle is rotated per corner. Corner 0
			// spans 90 to 360 degrees and so leaves out the lower-right quarter, which faces into
			// the selection in the corner order used above.
			switch(i) {			
			case 0:
				sa=90.0f;
				sw=270.0f;
				break;
			case 1:
				sa=180.0f;
				sw=270.0f;
				break;
			case 2:
				sa=270.0f;
				sw=270.0f;
				break;
			case 3:
				sa=0.0f;
				sw=270.0f;
				break;
			}
			paintStroke.setPathEffect(null);
			paintStroke.setStrokeWidth(8.0f);

			// The active corner gets the active colours; the stroke colour is reset to frameColor
			// at the top of each pass.
			if (i == activeCorner) {
				paintStroke.setColor(activeColor);
				shader = new RadialGradient(p1[0], p1[1], handleRadius, activeFillColor, activeColor, Shader.TileMode.MIRROR);
			} else {
				shader = new RadialGradient(p1[0], p1[1], handleRadius, inactiveFillColor, frameColor, Shader.TileMode.MIRROR);
			}
			RectF r = new RectF(p1[0]-handleRadius,p1[1]-handleRadius,p1[0]+handleRadius,p1[1]+handleRadius);
			paintFill.setShader(shader);
			canvas.drawArc(r, sa , sw , true, paintFill);
		}
	}

	/**
	 * Clearing activeCorner first makes constrainCorner reshape the whole selection for the new
	 * mode.
	 */
	public void setCropMode(Croper.CropMode mode, float aspectX, float aspectY) {
		cropMode = mode;
		this.aspectX = aspectX;
		this.aspectY = aspectY;
		activeCorner = -1;
		constrainCorner();
	}
	
	/**
	 * Hands out the internal Point objects themselves, so the caller's changes to them move the
	 * selection; a short or null array ends the copy silently.
	 */
	public void getCorners(Point[] c) {
		try {
			for(int i=0; i<4; i++) {
				c[i] = corners[i];
			}
		} catch(Exception ex) { };
	}

	/**
	 * Same fit as fitImageMatrix, but it reads the view's current size instead of taking it as
	 * arguments.
	 */
	void fitImageToView() {
		int w = getWidth();
		int h = getHeight();
		Matrix matrix = new Matrix();
		int border = w /10;
		int border2 = h /10;
		float factor = (imageHeight * (w - border) > (h - border2)* imageWidth ) ? (h - border2)/ ((float) imageHeight) : (w - border)/ ((float) imageWidth);
		matrix.postScale(factor, factor);
        matrix.postTranslate(
                (w - imageWidth * factor) / 2F,
                (h - imageHeight * factor) / 2F);
		setImageMatrix(matrix);
	}

	@Override
	public void dispatchSystemUiVisibilityChanged(int visibility) {
		super.dispatchSystemUiVisibilityChanged(visibility);
	}

	public float getAngle() {
		return angle;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * These getters average opposite corners: exact edges for a rectangle, averaged ones for a
	 * perspective quadrilateral.
	 */
	int getSelH() {
		return (corners[2].y + corners[3].y - corners[0].y - corners[1].y) / 2;
	}

	int getSelW() {
		return (corners[1].x + corners[2].x - corners[0].x - corners[3].x) / 2;
	}

	int getSelX() {
		return (corners[0].x + corners[3].x) / 2;
	}

	int getSelY() {
		return (corners[0].y + corners[1].y) / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The frame is drawn over the image after normal ImageView drawing.
		drawCropFrame(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new view size refits the image and reapplies the mode to the whole selection.
		fitImageMatrix(w, h);
		activeCorner = -1;
		constrainCorner();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()){
		case MotionEvent.ACTION_DOWN: 
			// Press time and position feed the tap test on release.
			downTime=System.currentTimeMillis();
			if (startMatrix == null) {
				startMatrix = getImageMatrix();
			}
			if (startMatrix == null) {
				break;
			}
			downX = event.getX();
			downY = event.getY();
			Matrix matrixFixed = new Matrix(startMatrix);
		    // pickCorner sets activeCorner; a touch outside every target goes to the default
		    // handling.
		    pickCorner(event.getX(), event.getY());
		    if (activeCorner==-1) {
		    	return super.onTouchEvent(event);
		    }
		    // Snapshot that every following move starts from.
		    for(int i=0; i<4; i++) {	
		    	saved_corners[i] = new Point(corners[i].x, corners[i].y);
		    }
		    // Dragging a single corner in perspective mode zooms the image by dragScale around the
		    // finger.
		    if (activeCorner>=0 
		    	&& cropMode == Croper.CropMode.CROP_PERSP
		    	) {
		    	matrixFixed.postScale(dragScale, dragScale, event.getX(), event.getY()); //zoom 
				this.setScaleType(ImageView.ScaleType.MATRIX);
				this.setImageMatrix(matrixFixed);
		    }
			invalidate();
			// Returning true keeps the move and up events of this gesture coming to this view.
			return(true);
		case MotionEvent.ACTION_MOVE:
			if (activeCorner != -1) {
				Matrix inv = new Matrix();
				if (getImageMatrix().invert(inv)) {
					// The saved corners are mapped to view pixels with the current matrix, shifted
					// by the finger offset since touch-down, then mapped back through the inverse;
					// under the perspective zoom a finger movement therefore moves a corner less
					// in image terms.
					float[] p = new float[4 * 2];
					for(int i=0; i<4; i++) {
						p[2*i] = (float)saved_corners[i].x * imageWidth/ 10000.0f;
						p[2*i+1] = (float)saved_corners[i].y * imageHeight/ 10000.0f;
					}
					getImageMatrix().mapPoints(p);
					float dx,dy;
					switch(activeCorner) {
					// Whole-selection move: all corners shift together, then clampCorners keeps
					// them inside the image.
					case -2:
						dx = event.getX() - downX;
						dy = event.getY() - downY;
						for(int i=0; i<4; i++) {	
							p[2*i] += dx;
							p[2*i+1] += dy;
						}
						inv.mapPoints(p);  // transform corners
						for(int i=0; i<4; i++) {	
							corners[i].x = (int)(p[2*i] * 10000.0f / ( imageWidth  ));
							corners[i].y = (int)(p[2*i+1]* 10000.0f / ( imageHeight ));
						}
						clampCorners();
						invalidate();
						return (super.onTouchEvent(event));
					// Single corner: only that point shifts, then the crop mode rules apply.
					default: 
						dx = event.getX() - downX;
						dy = event.getY() - downY;
						p[2*activeCorner] += dx;
						p[2*activeCorner+1] += dy;
						inv.mapPoints(p);  // transform corners
						corners[activeCorner].x = (int)(p[2*activeCorner] * 10000.0f / ( imageWidth  ));
						corners[activeCorner].y = (int)(p[2*activeCorner+1]* 10000.0f / ( imageHeight ));
						constrainCorner();
						break;
					}
				}
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP: 
			// A release counts as a tap when the finger moved under 1.5 px on both axes or the
			// press lasted under 300 ms.
			long t = System.currentTimeMillis()-downTime;
		    if (     	(Math.abs(downX - event.getX()) < 1.5
		    			&& Math.abs(downY - event.getY()) < 1.5)
		    		||
		    			t < 300 // short tap
		    		) {
		    	// In perspective mode with a corner active, the image matrix becomes startMatrix
		    	// scaled by 1/dragScale around the touch-down point.
		    	if (startMatrix != null 
		    			&& activeCorner >= 0
		    			&& cropMode == Croper.CropMode.CROP_PERSP
		    		){
		    		matrixFixed = new Matrix(startMatrix);
		    		matrixFixed.postScale(1/dragScale, 1/dragScale, downX, downY); //zoom 
	    			this.setScaleType(ImageView.ScaleType.MATRIX);
					this.setImageMatrix(matrixFixed); // restore scale
		    	}
    			// A tap ends any drag and is reported as a click.
    			activeCorner = -1;
    			invalidate();
	    		return(super.performClick()); // very short tap
		    }
		    // End of a real drag: perspective mode gets the same matrix reset and consumes the
		    // event, and the other modes just clear the target.
		    if (activeCorner != -1) {
		    	if (startMatrix != null 
		    			&& activeCorner >= 0
		    			&& cropMode == Croper.CropMode.CROP_PERSP
		    		){
		    		matrixFixed = new Matrix(startMatrix);
		    		matrixFixed.postScale(1/dragScale, 1/dragScale, downX, downY); //zoom 
	    			this.setScaleType(ImageView.ScaleType.MATRIX);
					this.setImageMatrix(matrixFixed); // restore scale
					activeCorner = -1;
					invalidate();
					return(true);
		    	}
    			if  (activeCorner >= 0) {
    				activeCorner = -1;
    				invalidate();
    			}
		    } 
    		else
    		{
				if  (activeCorner >= 0) {
					activeCorner = -1;
					invalidate();
				}
    			return (super.onTouchEvent(event));
    		}
			break;
		}
		return (super.onTouchEvent(event));
	}

	/**
	 * Stores the caller's Point objects directly, so later edits here change the caller's points.
	 * Exceptions from a short or null array are ignored and can leave a partial update.
	 */
	public void setCorners(Point[] c) {
		try {
			for(int i=0; i<4; i++) {
				corners[i] = c[i];
			}
		} catch(Exception ex) { };
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// A new image resets the angle; a null bitmap keeps the previous bitmap and size.
		angle = 0.0f;
		if (bm != null) {
			bitmap = bm;
			imageWidth = bitmap.getWidth();
			imageHeight = bitmap.getHeight();
		}
	}
}
