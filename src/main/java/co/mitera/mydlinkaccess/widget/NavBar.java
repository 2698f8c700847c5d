/*
 * Compound nav bar that inflates view_navbar into itself. It exposes a back button, a title, and a
 * right-hand container for extra views. When the context is an Activity, the back button finishes
 * that activity by default, and setBackListener replaces that behaviour. Callers build up the
 * right side with addViewToRight, and removeAllViews empties it.
 */
package co.mitera.mydlinkaccess.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.mitera.mydlinkaccess.R;

public class NavBar extends LinearLayout {
    private ImageButton backBtn;
    private TextView title;
    private FrameLayout rightContainer;

    public NavBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_navbar, this, true);

        backBtn = (ImageButton) view.findViewById(R.id.btnLeft);
        title = (TextView) view.findViewById(R.id.navbar_title);
        rightContainer = (FrameLayout) view.findViewById(R.id.right_container);

        // When the context is not an Activity, the back button has no listener until
        // setBackListener is called.
        if (getContext() instanceof Activity) {
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((Activity)getContext()).finish();
                }
            });
        }
    }

    public void setTitle(CharSequence text) {
        title.setText(text);
    }

    public void setTitle(int resId) {
        title.setText(resId);
    }

    public void setTitleLeft() {
        // The title is aligned left and centered vertically.
        title.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
    }

    public void setTitleColorResId(int id) {
        // Takes a color resource id, not a color value, and resolves it through the resources.
        title.setTextColor(getResources().getColor(id));
    }

    public void setBackIcon(int resource) {
        backBtn.setImageResource(resource);
    }

    public void setBackListener(View.OnClickListener l) {
        backBtn.setOnClickListener(l);
    }

    public void addViewToRight(View v) {
        // Views added here stay until removeAllViews is called; each call appends another one.
        rightContainer.addView(v);
    }

    // Clears only the right-hand container, not the bar itself
    @Override
    public void removeAllViews() {
        rightContainer.removeAllViews();
    }
}
