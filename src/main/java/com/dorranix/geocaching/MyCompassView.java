/*
 * Custom view that draws a compass dial over a scaled background bitmap: a red needle toward
 * north, the cardinal letters, an optional orientation alert and, when tracking is on, GPS is
 * active and a distance is set, a blue arrow toward a target with its distance in metres. Callers
 * pass raw headings to updateDirection, which clamps each one, stores it in a 20-slot history and
 * redraws using a weighted average. updateTargetDirection supplies the target's distance and its
 * bearing from north. Until the first updateDirection call, only the background, borders and empty
 * disc are drawn. One Paint object is shared by every drawing step, so each step sets the style,
 * colour and width it needs.
 */
package com.dorranix.geocaching;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class MyCompassView extends View {

    static final boolean GPS_OP_STATUS_ACTIF    = true;
    static final boolean GPS_OP_STATUS_INACTIF  = false;
    static final int ALERT_ORIENTATION_UNKNOWN  = 0;
    static final int ALERT_ORIENTATION_ON       = 1;
    static final int ALERT_ORIENTATION_OFF      = 2;
    static final int INVALID_VALUE              = -1;
    /**
     * Marks an empty slot in directionArray; no real heading in 0-359 can equal it.
     */
    final int INVALID_DIRECTION                 = 9999;
    /**
     * Number of past headings kept for smoothing; slot 0 is the newest.
     */
    final int DIR_ARRAY_SIZE                    = 20;
    /**
     * Used in two ways: as the largest heading change, in degrees, that one sample may apply, and
     * as the half-angle of the arrowhead barbs.
     */
    final int delatMax                          = 5;



    Bitmap          compassBitmap;
    /**
     * Holds the background bitmap resized to the view's measured size; imageScaled makes the
     * resize happen only once.
     */
    Bitmap          scaledBitmap;
    String          alertMessage;
    String          northStr;
    String          eastStr;
    String          southStr;
    String          westStr;
    /**
     * Only ALERT_ORIENTATION_ON makes onDraw show alertMessage; UNKNOWN and OFF both hide it.
     */
    int             alertStatus = ALERT_ORIENTATION_UNKNOWN;
    boolean         imageScaled = false;

    Path            path = new Path();
    /**
     * History of clamped headings, shifted one slot per sample by addDirectionEntry and read by
     * getAverageDirection.
     */
    float []       directionArray = new float[DIR_ARRAY_SIZE];
    boolean         directionArrayIntialized = false;
    /**
     * Set to true by init and cleared by updateDirection; while true, onDraw skips the needle, the
     * labels and the target arrow.
     */
    private boolean firstDraw;

    // Records the angle between the device orientation and the northerly direction (0 - 359).
    private float direction = 0;  // degrees
    /**
     * INVALID_VALUE (-1) hides the target arrow.
     */
    private int targetDistance = INVALID_VALUE;
    /**
     * Bearing of the target, clockwise from north, as set by updateTargetDirection.
     */
    private float targetNorthAngle = 0;  // degrees
    private Paint  paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    /**
     * Together with gpsOperationalStatus and targetDistance, decides whether the target arrow is
     * drawn.
     */
    private boolean trackingEnabled = false;
    private boolean gpsOperationalStatus = GPS_OP_STATUS_INACTIF;


    public MyCompassView(Context context) {
        super(context);
        init();
    }

    public MyCompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyCompassView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The GPS and tracking setters do not call invalidate, so a change appears only at the next
     * redraw that something else triggers.
     */
    public void gpsOperationalStatusActif() {
        gpsOperationalStatus = GPS_OP_STATUS_ACTIF;
    }

    public void gpsOperationalStatusInactif() {
        gpsOperationalStatus = GPS_OP_STATUS_INACTIF;
    }

    public void startTracking() {
        trackingEnabled = true;
    }

    public void stopTracking() {
        trackingEnabled = false;
    }

    /**
     * Unlike the GPS and tracking setters, both alert setters request a redraw at once.
     */
    public void setAlertOrientation() {
        alertStatus = ALERT_ORIENTATION_ON;
        invalidate();
    }

    public void clearAlertOrientation() {
        alertStatus = ALERT_ORIENTATION_OFF;
        invalidate();
    }

    /**
     * The stroke width of 3 set here is the base width that onDraw saves and multiplies for the
     * borders and the arrow.
     */
    private void init() {
        // Set the paint object.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(Color.GREEN);
        paint.setTextSize(30);

        compassBitmap =  BitmapFactory.decodeResource(getResources(),R.mipmap.rondgris);
        alertMessage = getResources().getString(R.string.hold_flat_device);
        northStr = getResources().getString(R.string.north);
        eastStr = getResources().getString(R.string.east);
        southStr = getResources().getString(R.string.south);
        westStr = getResources().getString(R.string.west);
        firstDraw = true;

       }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the size from each spec whatever its mode, so the view fills whatever space its
        // parent offers.
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    // 0 degree angle points up.
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Base width is saved so that the thicker border and arrow strokes can be undone
        // afterwards.
        float strokeWidthSave = paint.getStrokeWidth();

        float scale = getContext().getResources().getDisplayMetrics().density;
        // Text size follows screen density; for example, a density of 2.0 gives 44 px text.
        paint.setTextSize(22 * scale);

        int x = this.getMeasuredWidth() / 2;
        int y = this.getMeasuredHeight() / 2;

        float radius;
        // Radius is 90% of the shorter half-dimension; for example, a 400x600 view gives centre
        // (200,300) and radius 180.
        if (x > y) {
            radius = (float) (y * 0.9);
        } else {
            radius = (float) (x * 0.9);
        }


        // The resize runs only on the first draw; later draws reuse the cached scaledBitmap.
        if (! imageScaled) {
            scaledBitmap = Bitmap.createScaledBitmap(compassBitmap,
                    getMeasuredWidth(),
                    getMeasuredHeight(),
                    false);
            imageScaled = true;
        }
        canvas.drawBitmap(scaledBitmap, 0, 0, null);


        /* Dessine une bordure grise a gauche, en haut, a droite et en bas */
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        // Gray border five times the base width (15 px with the width from init), then a
        // base-width black line on top.
        paint.setStrokeWidth(5 * strokeWidthSave);
        canvas.drawRect(0,0, getMeasuredWidth(), getMeasuredHeight(), paint);

        paint.setStrokeWidth(strokeWidthSave);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        canvas.drawRect(0,0, getMeasuredWidth(), getMeasuredHeight(), paint);

        /* Dessine le disque gris cerclé de noir */
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.LTGRAY);
        // Alpha 150 makes the light-gray disc partly transparent over the bitmap; 198 restores
        // full opacity for the black outline.
        paint.setAlpha(150);
        canvas.drawCircle(x, y, radius, paint);

        paint.setAlpha(255);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        canvas.drawCircle(x, y, radius, paint);


        if (false == firstDraw) {
            /* Dessine la fleche (aiguille) pointe nord */
            paint.setColor(Color.RED);
            // The needle angle is -direction because the dial rotates against the device heading.
            // Subtracting the cosine turns the point upward, since canvas y grows downward. For
            // example, direction 90 puts the endpoint at (x - radius, y), so north is drawn to the
            // left.
            canvas.drawLine(x, y,
                    (float) (x + radius * Math.sin(-direction * 3.14 / 180)),
                    (float) (y - radius * Math.cos(-direction * 3.14 / 180)),
                    paint);

            // Labels sit at 98% of the radius with a 5 px downward shift; east, south and west add
            // 90, 180 and 270 degrees to the north angle.
            canvas.drawText(northStr,
                    (float) (x + 0.98 * radius * Math.sin(-direction * 3.14 / 180)),
                    (float) (y - 0.98 * radius * Math.cos(-direction * 3.14 / 180) + 5), paint);

            /* Quadrillage direction cardinale */
            paint.setColor(Color.DKGRAY);
            canvas.drawText(eastStr,
                    (float) (x + 0.98 * radius * Math.sin((-direction + 90) * 3.14 / 180)),
                    (float) (y - 0.98 * radius * Math.cos((-direction + 90) * 3.14 / 180) + 5), paint);

            canvas.drawText(southStr,
                    (float) (x + 0.98 * radius * Math.sin((-direction + 180) * 3.14 / 180)),
                    (float) (y - 0.98 * radius * Math.cos((-direction + 180) * 3.14 / 180) + 5), paint);

            canvas.drawText(westStr,
                    (float) (x + 0.98 * radius * Math.sin((-direction + 270) * 3.14 / 180)),
                    (float) (y - 0.98 * radius * Math.cos((-direction + 270) * 3.14 / 180) + 5), paint);

            if ( alertStatus == ALERT_ORIENTATION_ON) {
                // Centre alignment puts the alert over the dial's middle; it is reset to LEFT
                // because the labels and distance text rely on left alignment.
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(alertMessage, x, y, paint);
                paint.setTextAlign(Paint.Align.LEFT);
            }

            // The target arrow needs all three conditions: tracking started, GPS marked active,
            // and a distance other than INVALID_VALUE.
            if (true == trackingEnabled
                    &&  gpsOperationalStatus == GPS_OP_STATUS_ACTIF
                    && INVALID_VALUE != targetDistance) {
                    paint.setStrokeWidth(2 * strokeWidthSave);
                    paint.setColor(Color.BLUE);
                    /* La cible */
                    canvas.drawLine(x, y,
                            (float) (x + radius * Math.sin((-direction + targetNorthAngle) * 3.14 / 180)),
                            (float) (y - radius * Math.cos((-direction + targetNorthAngle) * 3.14 / 180)),
                            paint);
                    /* la pointe de la fleche */
                    canvas.drawLine((float) (x + radius * Math.sin((-direction + targetNorthAngle) * 3.14 / 180)),
                            (float) (y - radius * Math.cos((-direction + targetNorthAngle) * 3.14 / 180)),
                            (float) (x + 0.92 * radius * Math.sin((-direction + targetNorthAngle + delatMax) * 3.14 / 180)),
                            (float) (y - 0.92 * radius * Math.cos((-direction + targetNorthAngle + delatMax) * 3.14 / 180)),
                            paint);

                    canvas.drawLine((float) (x + radius * Math.sin((-direction + targetNorthAngle) * 3.14 / 180)),
                            (float) (y - radius * Math.cos((-direction + targetNorthAngle) * 3.14 / 180)),
                            (float) (x + 0.92 * radius * Math.sin((-direction + targetNorthAngle - delatMax) * 3.14 / 180)),
                            (float) (y - 0.92 * radius * Math.cos((-direction + targetNorthAngle - delatMax) * 3.14 / 180)),
                            paint);
                    // Restores the base width before the distance label and the centre dot are
                    // drawn.
                    paint.setStrokeWidth(strokeWidthSave);

                    // The distance label sits halfway along the arrow, shifted 5 px right so it
                    // does not overlap the line.
                    canvas.drawText(targetDistance + " " + "m",
                            (float) (x + 0.5 * radius * Math.sin((-direction + targetNorthAngle) * 3.14 / 180)) + 5,
                            (float) (y - 0.5 * radius * Math.cos((-direction + targetNorthAngle) * 3.14 / 180)),
                            paint);
            }

            /* Dessine le centre du cadran noir */
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            canvas.drawCircle(x, y, 5, paint);

            // Leaves the shared paint in STROKE/GREEN, the same state that init sets.
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.GREEN);
        }
    }

    /**
     * Sets the flag before filling, so that updateDirection runs this lazily only once;
     * addDirectionEntry also calls it to reset the history.
     */
    private void initializeDirectionArray() {
        directionArrayIntialized = true;
        for (int i = 0; i < DIR_ARRAY_SIZE; i++) {
              directionArray[i] = INVALID_DIRECTION;
        }
    }
    private boolean isValidDirection(float direction) {
        return (direction != INVALID_DIRECTION);
    }

    private int getNumberOfValidEntries() {
        int validEntries  = 0;
        for (int i = 0; i < DIR_ARRAY_SIZE; i++) {
            if (isValidDirection(directionArray[i])) {
                validEntries += 1;
            }
        }
        return(validEntries);
    }

    /**
     * The new heading is compared with the newest stored one. A jump above 180 degrees (such as
     * 359 to 2 across north) clears the history, so the averaging is not pulled across the wrap. A
     * smaller jump above delatMax is clamped; for example, previous 100 and new 112 store 105. The
     * array then shifts right, dropping the oldest slot, and the value goes into slot 0.
     */
    void addDirectionEntry(float direction) {
        // An empty slot 0 (the first sample, or right after a reset) skips both checks and stores
        // the raw value.
        if (isValidDirection(directionArray[0])) {
            if (Math.abs( direction - directionArray[0] ) > 180) {
                initializeDirectionArray();
            } else if ( Math.abs( direction - directionArray[0]) > delatMax) {
                if ((direction - directionArray[0]) > 0 ) {
                    direction = directionArray[0] + delatMax;
                } else {
                    direction = directionArray[0] - delatMax;
                }
            }
        }

        for (int i = DIR_ARRAY_SIZE - 1 ; i > 0; i--) {
            directionArray[i] =  directionArray[i - 1];
        }
        directionArray[0] = direction;
    }

    /**
     * Weighted mean of the valid slots: slot i weighs DIR_ARRAY_SIZE - i, so 20 for the newest
     * down to 1 for the oldest. For example, slot 0 = 105 and slot 1 = 100 give (20*105 + 19*100)
     * / 39 ≈ 102.56. With no valid slots it returns 0, which avoids dividing by a zero sumFactor.
     */
    float getAverageDirection() {
        float avDirection = 0;
        int nbValidEntries = getNumberOfValidEntries();
        long factor;
        long sumFactor = 0;

        for (int i = 0; i < DIR_ARRAY_SIZE; i++) {
            if (isValidDirection(directionArray[i])) {
                factor = DIR_ARRAY_SIZE - i;
                sumFactor += factor;
                avDirection += factor * directionArray[i];
            }
        }

        if ( nbValidEntries != 0 ) {
            avDirection = avDirection / sumFactor;
        } else {
            avDirection = 0;
        }
        return(avDirection);
    }

    /**
     * The order matters: the history is initialised if needed, the sample is added, and then the
     * average is read into direction, which onDraw uses.
     */
    public void updateDirection(float direction) {
        firstDraw = false;
        if  (false == directionArrayIntialized ) {
            initializeDirectionArray();
        }
        addDirectionEntry(direction);
        this.direction = getAverageDirection();
        invalidate();
    }

    /**
     * A distance of INVALID_VALUE hides the arrow; the int angle is widened to float.
     */
    public void updateTargetDirection(int targetDistance, int targetNorthAngle) {
        this.targetDistance = targetDistance;
        this.targetNorthAngle = targetNorthAngle;
        invalidate();
    }
}
