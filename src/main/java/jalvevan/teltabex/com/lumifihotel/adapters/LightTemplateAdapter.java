/*
 * Backs a grid of Hue lights and their profile state: each cell shows the light's type key as text
 * and a fixture drawable found by that key, or hides both when the entry or its profile light is
 * null. Cells are inflated once and reused through a view holder kept in the view's tag. Sizes
 * come from HotelActivity.screenWidth, so that value must be set before the adapter is built.
 * allLightsProfiled and countProfiled read the same list to report how far profiling has got.
 */
package jalvevan.teltabex.com.lumifihotel.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.model.phHue.LmfHueProfComLight;

import jalvevan.teltabex.com.lumifihotel.HotelActivity;

import java.util.ArrayList;

public class LightTemplateAdapter extends BaseAdapter {
    ArrayList<LmfHueProfComLight> lights;
    Context context;
    int textSize;

    public LightTemplateAdapter(Context context, ArrayList<LmfHueProfComLight> lights) {
        this.lights = lights;
        this.context = context;
        // Label text is 3.4% of the screen width; e.g. a 1080 px wide screen gives (int)(1080 *
        // 3.4 / 100) = 36 px.
        this.textSize = (int) (HotelActivity.screenWidth * 3.4 / 100);

        // 14 dp in pixels acts as a floor, so on narrow screens the label never gets smaller than
        // that; at density 2.0 this is 28 px.
        int min = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                14, context.getResources().getDisplayMetrics());

        if (min > textSize) {
            textSize = min;
        }
    }

    @Override
    public int getCount() {
        return lights.size();
    }

    @Override
    public Object getItem(int i) {
        return lights.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are just positions, so they only stay meaningful while the list order is unchanged.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        TemplateLightViewHolder viewholder;

        // Only a new view is inflated and sized; a recycled view already carries its holder in its
        // tag, set below.
        if (view == null) {
            view =
                    LayoutInflater.from(context).inflate(R.layout.light_grid_template_adapter,
                            viewgroup, false);

            viewholder = new TemplateLightViewHolder();
            viewholder.flagFrame = (RelativeLayout) view.findViewById(R.id.flag_frame);
            viewholder.lightType = (TextView) view.findViewById(R.id.light_type);
            viewholder.fixture = (ImageView) view.findViewById(R.id.fixture);
            viewholder.circle = (ImageView) view.findViewById(R.id.circle);
            viewholder.fixtureSelectedBg = (ImageView) view.findViewById(R.id.fixture_selected_bg);

            // The fixture image is square at 24% of screen width, e.g. 1080 * 24 / 100 = 259 px.
            // The label gets the same width so it lines up with the image.
            int imgWidth = HotelActivity.screenWidth * 24 / 100;
            RelativeLayout.LayoutParams ivLayoutParams = (RelativeLayout.LayoutParams) viewholder.fixture.getLayoutParams();
            ivLayoutParams.height = imgWidth;
            ivLayoutParams.width = imgWidth;
            viewholder.fixture.setLayoutParams(ivLayoutParams);

            viewholder.lightType.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            viewholder.lightType.getLayoutParams().width = imgWidth;

            view.setTag(viewholder);
        } else {
            viewholder = (TemplateLightViewHolder) view.getTag();
        }

        // The entry and its profile light must both be non-null. Otherwise every content view is
        // hidden, which also clears whatever a recycled view showed before.
        if (lights.get(i) != null && lights.get(i).profCommLight != null) {
            viewholder.lightType.setVisibility(View.VISIBLE);
            viewholder.lightType.setText(lights.get(i).profCommLight.getTypeKey());

            // The drawable is looked up by name at run time from the type key plus "_grid";
            // getIdentifier returns 0 when no drawable has that name.
            String bulbFileName = lights.get(i).profCommLight.getTypeKey() + "_grid";
            int drawableId = context.getResources().getIdentifier(bulbFileName, "drawable", context.getApplicationContext().getPackageName());

            viewholder.fixture.setImageResource(drawableId);
            viewholder.fixture.setVisibility(View.VISIBLE);

            // The selected background marks lights whose isConfigured() is true, and is hidden
            // again for recycled cells that are not.
            if (lights.get(i).isConfigured()) {
                viewholder.fixtureSelectedBg.setVisibility(View.VISIBLE);
            } else {
                viewholder.fixtureSelectedBg.setVisibility(View.INVISIBLE);
            }
        } else {
            viewholder.lightType.setVisibility(View.INVISIBLE);
            viewholder.fixture.setVisibility(View.INVISIBLE);
            viewholder.fixtureSelectedBg.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    /**
     * Holds child views found once per inflated cell, so rebinding a recycled cell skips
     * findViewById.
     */
    public class TemplateLightViewHolder {
        RelativeLayout flagFrame;
        TextView lightType;
        ImageView fixture;
        ImageView circle;
        ImageView fixtureSelectedBg;
    }

    /**
     * True unless some non-null entry lacks a profile light. Null entries are skipped, and an
     * empty list gives true.
     */
    public boolean allLightsProfiled() {
        boolean result = true;
        for (LmfHueProfComLight a : lights) {
            if (a != null && a.profCommLight == null) {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Counts entries with a profile light, the same test getView uses to show a cell; null entries
     * are not counted.
     */
    public int countProfiled() {
        int result = 0;

        for (LmfHueProfComLight a : lights) {
            if (a != null && a.profCommLight != null) {
                result += 1;
            }
        }

        return result;
    }

}
