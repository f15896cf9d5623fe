// Stand-in for the Google Maps client's MapView (the served client draws only through Google Play
// services, which no machine here has). It hands its one map to the callback and writes the camera
// target and the markers' titles as plain text.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(170, 211, 223));
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = 40;
        if (map.getCameraPosition() != null) {
            canvas.drawText(map.getCameraPosition().target.latitude + ", " + map.getCameraPosition().target.longitude, 10, y, paint);
        }
        for (Marker marker : map.markers) {
            y += 40;
            canvas.drawText("\u25cf " + marker.getTitle(), 10, y, paint);
        }
        canvas.drawText(map.layers.size() + " KML", 10, y + 40, paint);
    }
}
