/*
 * Shows one room per ViewPager page, each page being a single text label with the room's name,
 * sized from the screen height. Pages are built lazily in instantiateItem and cached in pages.
 * Each label's id is its room index, so the shared click listener records the selection and passes
 * that room to the abstract onRoomSelected. The page count is the number of rooms given to the
 * constructor.
 */
package jalvevan.teltabex.com.lumifihotel.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evtetia.lib.ProfileRoom;
import jalvevan.teltabex.com.lumifihotel.HotelActivity;

import java.util.List;

public abstract class RoomPagerAdapter extends PagerAdapter {

    /**
     * One room per page, so pageOf returns the room index unchanged.
     */
    int groupSize=1;

    /**
     * -1 means no room has been chosen yet.
     */
    int selectedPosition = -1;
    List<ProfileRoom> rooms;
    Context context;
    View pages[];

    View.OnClickListener roomClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The label id equals the page index, which with one room per page is also the room
            // index.
            selectPosition(view.getId());
            onRoomSelected(rooms.get(view.getId()));
        }
    };

    public void selectPosition(int position) {

        if (selectedPosition != -1) {
            if (selectedPosition != position) {
                int oldPage = pageOf(selectedPosition);
            }
        }
            // The position is stored even when its page hasn't been built yet.
            selectedPosition = position;
            if (position != -1) {
                int newPage = pageOf(selectedPosition);

                if (pages[newPage] != null) {
                    // This returns the page itself, because instantiateItem gives the page the
                    // same id as its label and findViewById checks the view's own id first.
                    LinearLayout rl = (LinearLayout) pages[newPage].findViewById(position);
                    ProfileRoom mood = rooms.get(position);
                }
            }




    }

    private int pageOf(int roomIndex) {
        int page = roomIndex / groupSize;
        return page;
    }

    public RoomPagerAdapter(Context context, List<ProfileRoom> rooms) {
        this.rooms = rooms;
        this.context = context;
        // The room list is kept by reference, but the page count is fixed here at the list's size
        // at this moment.
        pages = new View[rooms.size()];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page;
        if (pages[position] == null) {
             page = createPage(position);
        } else {
            page = pages[position];
        }
        pages[position] = page;

        // Attach only when the page has no parent, because adding a view that already has a parent
        // throws IllegalStateException.
        if (page.getParent() == null) {
            container.addView(page);
        }
        //this is the unique index identifier
        page.setId(position);
        return page;
    }


    private View createPage(int pageIndex) {

        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.HORIZONTAL);
        ProfileRoom room = null;

        // With no room, the label is left blank.
        if (this.rooms != null && this.rooms.size()>0) {
            room = this.rooms.get(pageIndex);
        }

        TextView column = new TextView(context);
        if (room!=null)
            column.setText(room.getRoomName());
        // For example, a 1920 px screen height gives 86.4 px text.
        column.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.045f * HotelActivity.screenHeight);//4.5%
        column.setGravity(Gravity.CENTER);
        column.setTextColor(Color.WHITE);
        column.setTypeface(Typeface.MONOSPACE);
        column.setMaxLines(1);
        column.setId(pageIndex);
        column.setOnClickListener(roomClickListener);
        // This padding is in raw pixels, not dp.
        column.setPadding(20, 0, 20, 0);
        column.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 makes the single label fill the page's width.
        LinearLayout.LayoutParams rp =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,1);
        rp.gravity=Gravity.CENTER_HORIZONTAL;
        column.setLayoutParams(rp);

        page.addView(column);

        page.setLayoutParams(new GridLayout.LayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)));
        return page;
    }



    /**
     * The page is only detached; it stays in pages and is reused by instantiateItem.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public void startUpdate(ViewGroup container) {
        super.startUpdate(container);
    }

    @Override
    public int getCount() {
        // The count comes from the array built in the constructor, so it does not follow later
        // changes to rooms.
        return pages.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == (View) o;
    }

    public abstract void onRoomSelected(ProfileRoom room);


}
