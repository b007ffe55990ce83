package com.valtarel.paid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class PolarView extends View {
	public static Logger logger = Logger.getLogger(PolarView.class);
	
	public Paint display;
	public Paint polPaint;
	public Paint textPaint;
	public Paint background;
	public Paint tickPaint;
	
	// wind speed range displayed in the polar view
	public int fimin;
	public int fimax;	
	public int textHeight;

	// polar file
	public String polar;
	public int wrunit = 0;

	public Path rpolPath;
	public Path lpolPath;
	
	public DashPathEffect dashPathEffect;

	public PolarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPolarView();		
	}

	public PolarView(Context context) {
		super(context);
		initPolarView();	
	}

	public PolarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPolarView();	
	}
	public void initPolarView() {
		setFocusable(true);
		Resources res = getResources();
		
		background = new Paint();
		background.setAntiAlias(true);
		background.setColor(res.getColor(R.color.background_color));
		background.setStrokeWidth(1);
		background.setStyle(Paint.Style.FILL_AND_STROKE);
		
		display = new Paint();
		display.setAntiAlias(true);
		display.setColor(res.getColor(R.color.marker_color));
		display.setStrokeWidth(1);
		display.setStyle(Paint.Style.STROKE);
		
		// 5 px on, 5 px off, starting 3 px into the pattern.
		dashPathEffect = new DashPathEffect(new float[] {5, 5, 5, 5}, 3);

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(res.getColor(R.color.text_color));
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setStrokeWidth(1);
		float scale = res.getDisplayMetrics().density;
		textPaint.setTextSize(12*scale);
		

		polPaint = new Paint();
		polPaint.setAntiAlias(true);
		polPaint.setTextAlign(Paint.Align.CENTER);
		polPaint.setStyle(Paint.Style.STROKE);
		polPaint.setStrokeWidth(1);
		polPaint.setStrokeJoin(Paint.Join.ROUND);
		polPaint.setStrokeCap(Paint.Cap.ROUND); 
		polPaint.setPathEffect(new CornerPathEffect(1));

		lpolPath = new Path();
		lpolPath.setFillType(Path.FillType.EVEN_ODD);
		
		rpolPath = new Path();
		rpolPath.setFillType(Path.FillType.EVEN_ODD);
		
		tickPaint = new Paint();
		tickPaint.setAntiAlias(true);
		tickPaint.setColor(res.getColor(R.color.marker_color));
		
		textHeight=(int)(textPaint.measureText("yY"));
	}
	
	// code here handles View dimension preferences
	@Override
	public void onMeasure(int wMeasureSpec, int hMeasureSpec) {
		int w = measureDimension(wMeasureSpec);
		int h = measureDimension(hMeasureSpec);
		// Forces a square of the smaller side, so the circular diagram always fits.
		h = Math.min(w, h);
		w = h;
		setMeasuredDimension(w, h);
	}

	public final int measureDimension(int measureSpec) {
		
		int result;
		int mode = MeasureSpec.getMode(measureSpec);
		int size = MeasureSpec.getSize(measureSpec);
		final int xpreferred = 200;	 				
		
		if (mode == MeasureSpec.AT_MOST) {
			// content cannot be bigger than size, but can be smaller
			result = size;
		} else if (mode == MeasureSpec.EXACTLY) {
			//take w from parent (or h if w cannot be infinite)
			result = size;
		} else { // infinite size
			// priority to the xpreferred we defined.
			result = xpreferred;
		}

		return (result);
	}
	
	// color gradient for wind speeds from 0 to 35: blue, cyan, green, yellow, red
	public final void setColorForValue(Paint paint, Double value) {
		// Maps wind speed 0..35 onto a level of 0..1020, in four bands of 255. For example, 10
		// gives floor(10*1020/35) = 291, which is in the second band, so the colour is rgb(0, 255,
		// 219). Speeds of 35 or more are capped at level 1020, which is pure red. A negative speed
		// gives a negative level, which falls through every band to black.
		int level = (int) Math.min(1020.0, Math.floor(value.doubleValue() * 1.0 * 1020.0 / 35.0));
		int red = 255;
		int blue = 0;
		int green;
		int lowBlue;
		if (level >= 0 && level < 255) {
			green = level;
			lowBlue = 255;
		} else {
			green = 0;
			lowBlue = 0;
		}
		if (level >= 255 && level < 510) {
			lowBlue = 510 - level;
			green = 255;
		}
		int lowRed;
		if (level >= 510 && level < 765) {
			lowRed = level - 510;
			green = 255;
			lowBlue = 0;
		} else {
			lowRed = 0;
		}
		if (level >= 765 && level <= 1020) {
			green = 1020 - level;
		} else {
			red = lowRed;
			blue = lowBlue;
		}
		paint.setColor(Color.rgb(red, green, blue));
	}
	
	@Override
	public void onDraw(Canvas canvas) {		
		double[] fivect=null;
		double[] timevect = null;
		double[][] polvect=null;
		
		int minxy;
		int sx = getMeasuredWidth()/2; // Middle x
		int sy = getMeasuredHeight()/2; // Middle y
		minxy = Math.min(sx,sy); // avoid going out of the view
		float cosAngle = 0;
		float sinAngle = 0;
		double max = 0; 
		
		try 
		{
			if (wrunit == 0) {
				// ifile is polar in wrunit file format
				ArrayList<String> polTabList = Polar.readPolar(polar);
				fivect=Polar.extractWindToArray(polTabList);
				timevect = Polar.extractAngleToArray(polTabList);
				polvect=Polar.extractPolarToArray(polTabList);
			}
			else if (wrunit == 1) {
				// ifile is polar in excel file format
				fivect = PolarExcel.extractWindToArray(polar);
				timevect = PolarExcel.extractAngleToArray(polar);
				polvect=PolarExcel.extractPolarToArray(polar);
			}
		}
		catch (Exception e)
		{
			logger.error("PolarView onDraw: " + e.getMessage());
			// Any read or parse failure leaves polvect null, so nothing at all is drawn, not even
			// the background. The same happens when wrunit is neither 0 nor 1.
			polvect = null;
		}
	  
		if (polvect != null) {
			// compute best VMG target 
			double[] degSpeedW;
			degSpeedW = Polar.getBestVmg(fivect, timevect, polvect);

			
			// index in array fivect of the first wind value that is between fimin and fimax
			int fiminidx=0;
			
			// get the index in fivect of the first wind value displayed and the number of wind values displayed
			int i;
			int count =0;
			// This assumes fivect is ascending, so that the displayed columns are the contiguous
			// run from fiminidx of length count. If no wind value reaches fimin, count stays 0 and
			// no isoline is drawn.
			for (i=0; i<fivect.length;i++) {
				if (fivect[i] >= fimin) {
					fiminidx = i;
					break;
				}
			}
			
			// max is the max polar value to be displayed
			for (i=0; i<fivect.length;i++) {
				if (fivect[i] >= fimin && fivect[i] <= fimax) {			
					count+=1;
					for (int k=0; k<timevect.length;k++) {			
						if (max < polvect[k][i]) {						
							max = polvect[k][i];
						}
					}		
				}
				
			}
 			
			// scale pixels per polar value: choose a scale so that the polar diagram exactly fits in the view
			// to have some marging, we can add 1 (for instance) to the max value to be displayed.
			float prpix = (float)(minxy/(max+1));
  
			int nbpol=timevect.length; // number of polar angle values

			// draw Polar background
			canvas.drawCircle(sx, sy, minxy, background);
			
	    	int ndstep;			// # divisions + 1
			int divequi;		// equi-distant range steps

			// Rings run from 0 to max+1. The axes reach one unit further, so they can extend past
			// the background circle. For example, with max 9 the half-axis is 11*30 = 330 px
			// against a radius of 300.
			ndstep=(int)(max+2);
			
			// half length of the axes
			float mxy = prpix*ndstep;		
			
	    	canvas.drawLine(sx-mxy, sy, sx+mxy, sy, display);
	    	canvas.drawLine(sx, sy-mxy, sx, sy+mxy, display);
	    	
			divequi=5;
			int incrStep=1;
			for (i=0;i<ndstep;i=i+incrStep)	{      	
				
			    	// normal range step - draw a dashed circle and value
				if ((i%divequi)!=0)
			      {
				display.setPathEffect(dashPathEffect);
				display.setStrokeWidth(1);
			      }
			    
			    //or not - it is equi-distant, draw a solid wider circle and value
			    else
			      {
				display.setPathEffect(null);
						display.setStrokeWidth(3);					
			      }
			    
			    // test to avoid drawing every wind range circle when the max value is high
			    if ((max <20 ) || //draw every wind range circle 
						(max >=20) && ((i%divequi)==0)){ // draw only the 5th range circle		
			    float radius=(float)(i)*prpix;
			    canvas.drawCircle(sx, sy, radius, display);
		        String text=Integer.toString(i);
			    canvas.drawText(text, sx+radius, sy-2, textPaint);
			    canvas.drawText(Integer.toString(i),sx-radius,sy-2,textPaint);
			    canvas.drawText(Integer.toString(i),sx+2,sy-radius,textPaint);
			    canvas.drawText(Integer.toString(i),sx+2,sy+radius,textPaint);
			      }
			  }

	    	//color polar isolines
	    	for (int j=fiminidx; j<(fiminidx+count);j=j+1)
			{	
	    		if (fivect[j]>0.0) {
	    			
	    			setColorForValue (polPaint,fivect[j]);
	    			setColorForValue(textPaint,fivect[j]);
	    			// Both paths are reused for every column and must be cleared first.
	    			lpolPath.rewind();
	    			rpolPath.rewind();
	    			
					if (timevect[0]==0.0) {
		        		// Angles are measured clockwise from straight up. x uses sin and y uses
		        		// cos, and y is subtracted because screen y grows downwards. The starboard
		        		// half uses +x, and rpolPath mirrors it with -x.
		        		cosAngle=(float)(polvect[0][j] * Math.sin(GeoMath.toRadians(timevect[0])));
		        		sinAngle=(float)(polvect[0][j] * Math.cos(GeoMath.toRadians(timevect[0])));
		    			lpolPath.moveTo(sx+cosAngle*prpix, sy-sinAngle*prpix);
		    			rpolPath.moveTo(sx+cosAngle*prpix, sy-sinAngle*prpix);
	       			}
		    		else {
		    			// timevect[0] is the same for every column, so when this branch runs,
		    			// cosAngle and sinAngle are still 0. Both paths therefore start at the
		    			// centre.
		    			lpolPath.moveTo(sx+cosAngle*prpix, sy-sinAngle*prpix);
		    			rpolPath.moveTo(sx+cosAngle*prpix, sy-sinAngle*prpix);

			    		float firstX=(float)(polvect[0][j] * Math.sin(GeoMath.toRadians(timevect[0])));
			    		float firstY=(float)(polvect[0][j] * Math.cos(GeoMath.toRadians(timevect[0])));
			    		lpolPath.lineTo(sx+firstX*prpix,sy-firstY*prpix);
              			canvas.drawPath(lpolPath, polPaint);
              			rpolPath.lineTo(sx-firstX*prpix,sy-firstY*prpix);
            			canvas.drawPath(rpolPath, polPaint);		    			
		    		}
		    		
		    		//draw east/west part of the j th isoline	
	
					for (int k=1; k<nbpol; k=k+1)
				          { 
								float pointX=(float)(polvect[k][j] * Math.sin(GeoMath.toRadians(timevect[k])));
								float pointY=(float)(polvect[k][j] * Math.cos(GeoMath.toRadians(timevect[k])));
								
								lpolPath.lineTo(sx+pointX*prpix,sy-pointY*prpix);
	              				canvas.drawPath(lpolPath, polPaint);
			            			
				          
			            		rpolPath.lineTo(sx-pointX*prpix,sy-pointY*prpix);
			            		canvas.drawPath(rpolPath, polPaint);
			            			          
				          }
				
					//add label on isoline
					String text = String.format("%1$,.0f", fivect[j]);
				
					canvas.drawTextOnPath(text, lpolPath, 0,-0.025f, textPaint);
					canvas.drawTextOnPath(text, rpolPath, 0,-0.025f, textPaint);
	
					// Marks are drawn wider. The width is reset to 1 after the marks so the next
					// isoline is thin.
					polPaint.setStrokeWidth(3);
					//draw upwind bestVMG angle marks on both sides
	        		canvas.save();	        		       
	        		// degSpeedW holds five values per wind column. Offsets 1 and 3 are the upwind
	        		// and downwind angles in degrees. Offsets 2 and 4 are distances along the
	        		// vertical axis, scaled by prpix. Each angle mark is drawn once rotated
	        		// clockwise and once anticlockwise so it appears on both tacks.
	        		canvas.rotate((float)degSpeedW[j*5+1], sx, sy);
	        		canvas.drawLine(sx, sy-minxy, sx, sy-minxy+40, polPaint);
	        		canvas.restore();

	        		canvas.save();
	        		canvas.rotate(-(float)degSpeedW[j*5+1], sx, sy);
	        		canvas.drawLine(sx, sy-minxy, sx, sy-minxy+40, polPaint);
	        		canvas.restore(); 		

	        		//draw downwind bestVMG angle marks on both sides
	        		canvas.save();
	        		canvas.rotate((float)degSpeedW[j*5+3], sx, sy);
	        		canvas.drawLine(sx, sy-minxy, sx, sy-minxy+40, polPaint);
	        		canvas.restore();
	        		
	        		canvas.save();
	        		canvas.rotate(-(float)degSpeedW[j*5+3], sx, sy);
	        		canvas.drawLine(sx, sy-minxy, sx, sy-minxy+40, polPaint);
	        		canvas.restore();

 		    		//draw upwind bestVMG mark	    		
					canvas.drawLine(sx-20, sy-(float)degSpeedW[j*5+2]*prpix, sx+20, sy-(float)degSpeedW[j*5+2]*prpix, polPaint);

					//draw downwind bestVMG mark
					canvas.drawLine(sx-20, sy+(float)degSpeedW[j*5+4]*prpix, sx+20, sy+(float)degSpeedW[j*5+4]*prpix, polPaint);

					//draw upwind bestVMG points
					canvas.drawCircle(sx+(float)(degSpeedW[j*5+2]*Math.tan(GeoMath.toRadians(degSpeedW[j*5+1]))*prpix), sy-(float)degSpeedW[j*5+2]*prpix, 4, polPaint);
					// The horizontal offset is the vertical distance times tan(angle). This places
					// the point on the polar ray at that angle, at the height of the VMG mark.
					canvas.drawCircle(sx-(float)(degSpeedW[j*5+2]*Math.tan(GeoMath.toRadians(degSpeedW[j*5+1]))*prpix), sy-(float)degSpeedW[j*5+2]*prpix, 4, polPaint);

					//draw downwind bestVMG points
					canvas.drawCircle(sx+(float)(degSpeedW[j*5+4]*Math.tan(GeoMath.toRadians(degSpeedW[j*5+3]))*prpix), sy+(float)degSpeedW[j*5+4]*prpix, 4, polPaint);
					canvas.drawCircle(sx-(float)(degSpeedW[j*5+4]*Math.tan(GeoMath.toRadians(degSpeedW[j*5+3]))*prpix), sy+(float)degSpeedW[j*5+4]*prpix, 4, polPaint);
					polPaint.setStrokeWidth(1);            
	    		}
			}
	    	              		    	      			
			// setColorForValue recoloured textPaint for the isoline labels, so it is restored
			// before the direction labels are drawn.
			textPaint.setColor(getResources().getColor(R.color.text_color));

			// draw the directions
			for (i=0;i<36;i++)
		      {
			canvas.save();
			canvas.translate(0, textHeight);
			String text=null;
			// Labels read 0..180 on one side and 170..10 back on the other.
			if ((i)<=18) text= String.valueOf(i*10);
			else text = String.valueOf(360-i*10);
			canvas.drawText(text, sx,(float) (sy-minxy+textHeight), textPaint);
			
			canvas.restore();
			// This rotation is outside save/restore, so it accumulates. After 36 steps it totals
			// 360°, which returns the canvas to its starting orientation.
			canvas.rotate(10, sx, sy);
		      }
			
			// draw degree ticks
			canvas.save();
			for (i=0;i<360;i++)
	    	{
	    		if ((i%10)==0) canvas.drawLine(sx, sy-minxy, sx, sy-minxy+15, tickPaint);
	    		else if ((i%5)==0) canvas.drawLine(sx, sy-minxy, sx, sy-minxy+10, tickPaint);
	    		else canvas.drawLine(sx, sy-minxy, sx, sy-minxy+5, tickPaint);
	    		canvas.rotate(1, sx, sy);
	    	}
			canvas.restore();
			
		}
	}
   
	public String getPolar() {
		return polar;
	}
	public void setPolar(String polar, int fimin, int fimax, int wrunit) {
		this.polar = polar;
		this.fimin = fimin;
		this.fimax = fimax;
		this.wrunit = wrunit;
		sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED);
		// onDraw re-reads and re-parses the polar on every redraw.
		invalidate(); 
	}
	
	@Override 
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
       super.dispatchPopulateAccessibilityEvent(event);

      if (isShown()) {
          String text = getPolar() != null ? getPolar() : "";

          // Caps the announced text at 500 characters.
          if (text.length() > 500){
             text = text.substring(0, 500); 
         }

          event.getText().add(text);

          return true;
       }

       return false;
   }
	
}
