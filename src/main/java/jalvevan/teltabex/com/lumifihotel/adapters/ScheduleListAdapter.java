/*
 * Lists a profile's schedules in order of start time, one row each with the target mood's icon and
 * title, the schedule type, the start and optional end time in HH:mm, and the recurring weekdays.
 * The adapter and its ArrayAdapter superclass hold the same list object, so sortSchedules and
 * setSchedules change it in place rather than swapping it out. Rows are recycled through
 * convertView, so getView rewrites text, colors, underline flags, visibility and margins each time
 * so that a recycled row doesn't show stale values from its previous schedule.
 */
package jalvevan.teltabex.com.lumifihotel.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.teltabex.hospitality.R;
import com.teltabex.sdk.lib.LmfSDK;
import com.teltabex.sdk.lib.managers.LmfConfigManager;
import com.teltabex.sdk.lib.model.config.ConfigMood;
import com.teltabex.sdk.lib.model.schedule.ScheduleType;
import com.evtetia.lib.ProfileScheduler;

import jalvevan.teltabex.com.lumifihotel.HotelActivity;
import jalvevan.teltabex.com.lumifihotel.tools.MoodImageLoader;
import jalvevan.teltabex.com.lumifihotel.view.IconTransformation;

import app.logging.Log2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class ScheduleListAdapter extends ArrayAdapter<ProfileScheduler> {
    private LayoutInflater inflater;
    private final Context context;
    private ArrayList<ProfileScheduler> schedules = new ArrayList<ProfileScheduler>();

    /**
     * **************************
     * ACTUAL ADAPTER FUNCTIONS *
     * *************************
     */

    public ScheduleListAdapter(Context context, ArrayList<ProfileScheduler> schedules) {
        // The layout id is -1 because getView inflates its own row; passing the same list to the
        // superclass keeps its count and items in step with this field.
        super(context, -1, schedules);
        this.context = context;
        this.schedules = schedules;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Sorting here also reorders the caller's list, since it is held by reference.
        sortSchedules();
    }

    @Override
    public int getCount() {
        return schedules.size();
    }

    /**
     * ********************************************
     * list view view holder pattern *
     * *******************************************
     */
    public static class ScheduleViewHolder {
        public LinearLayout mainView;
        public RelativeLayout shareView;
    }

    private ScheduleViewHolder getViewHolder(View view) {
        ScheduleViewHolder viewHolder = null;
        Object tag = view.getTag();

        // A holder is made and tagged on the first visit to a view; a recycled row reuses the
        // tagged one.
        if (tag == null || !(tag instanceof ScheduleViewHolder)) {
            ScheduleViewHolder holder = new ScheduleViewHolder();
            holder.mainView = (LinearLayout) view.findViewById(R.id.audio_object_mainview);
            holder.shareView = (RelativeLayout) view.findViewById(R.id.audio_object_shareview);
            view.setTag(holder);
            viewHolder = holder;
        } else {
            viewHolder = (ScheduleViewHolder) tag;
        }

        return viewHolder;
    }

    public ProfileScheduler getSchedule(int index) {
        return schedules.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // Only a missing row is inflated; a convertView is reused as is, so everything below must
        // be set for every position.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.custom_row, null);
        }

        TextView header = (TextView) rowView.findViewById(R.id.title);
        TextView schedule_type = (TextView) rowView.findViewById(R.id.schedule_type);
        TextView date_start = (TextView) rowView.findViewById(R.id.date_start);
        TextView date_end = (TextView) rowView.findViewById(R.id.date_end);
        TextView end_time = (TextView) rowView.findViewById(R.id.end_time);

        TextView su = (TextView) rowView.findViewById(R.id.su_textView_confirm);
        TextView mo = (TextView) rowView.findViewById(R.id.mo_textView_confirm);
        TextView tu = (TextView) rowView.findViewById(R.id.tu_textView_confirm);
        TextView we = (TextView) rowView.findViewById(R.id.we_textView_confirm);
        TextView th = (TextView) rowView.findViewById(R.id.th_textView_confirm);
        TextView fr = (TextView) rowView.findViewById(R.id.fr_textView_confirm);
        TextView sa = (TextView) rowView.findViewById(R.id.sa_textView_confirm);


        ImageView moodIcon = (ImageView) rowView.findViewById((R.id.mood_icon));
        // The mood icon is a square a quarter of the screen width, for example 270 px on a 1080 px
        // screen.
        int size = HotelActivity.screenWidth / 4;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) moodIcon.getLayoutParams();
        lp.width = size;
        lp.height = size;
        moodIcon.setLayoutParams(lp);

        // The mood is looked up by the schedule's change_to name. With custom moods, Glide fetches
        // the icon from a URL built from the mood's icon image name; otherwise MoodImageLoader
        // sets it.
        ConfigMood mood = LmfConfigManager.getInstance().getMoodByName(schedules.get(position).getChange_to());
        if (mood != null) {
            if (LmfSDK.getInstance().getActiveProfile().hasCustomMoods()) {
                String url = "http://media.hotel-lights.example/unsafe/280x280/moods/" + mood.getIcon_img();
                Glide.with(context)
                        .load(url)
                        .transform(new IconTransformation(context))
                        .into(moodIcon);

            } else {
                MoodImageLoader.setNavButtonAsync(context, mood, moodIcon);
            }
        } else {
            // With no matching mood, a change_to of "Off" in any case gets a made-up Off mood with
            // the off icons. A description mood index of 77 or below 0 shows the title "Unknown"
            // with the off icon. Any other schedule gets an empty View with no content.
            if (schedules.get(position).getChange_to().equalsIgnoreCase("Off")) {
                mood = new ConfigMood();
                mood.setTitle("Off");
                mood.setNavbutton("th_off_de");
                mood.setNavbutton_active("th_off_act");
                MoodImageLoader.setNavButtonAsync(context, mood, moodIcon);
            } else if (schedules.get(position).getDescriptionMoodIndex() == 77 || schedules.get(position).getDescriptionMoodIndex() < 0) {
                mood = new ConfigMood();
                mood.setTitle("Unknown");
                ConfigMood backupMood = new ConfigMood();
                backupMood.setTitle("Off");
                backupMood.setNavbutton("th_off_de");
                MoodImageLoader.setNavButtonAsync(context, backupMood, moodIcon);
            } else {
                return new View(context);
            }
        }

        header.setText(mood.getCustomTitle());
        schedule_type.setText(ScheduleType.fromInt(schedules.get(position).getScheduleType()).toString());


        String hour = schedules.get(position).getStart_time();
        // A start time containing "/" keeps only its second "/"-separated part, so "2/07:30"
        // becomes "07:30".
        if(hour.contains("/")){
            String[]hour_output = hour.split("/");
            hour = hour_output[1];
        }
        SimpleDateFormat outputFormat = new SimpleDateFormat("HH:mm");

        // Parsing and reformatting with HH:mm normalizes the time, so "7:05" shows as "07:05";
        // text that doesn't parse is shown unchanged.
        try {
            Date date = outputFormat.parse(hour);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            date_start.setText(outputFormat.format(cal.getTime()));
         } catch (ParseException e) {
             Log2.error(e.toString());
             date_start.setText(hour);
         }

        String end = schedules.get(position).getEnd_time();
        // Without an end time, both the end value and its label are hidden with GONE, so they take
        // no space.
        if(end != null && !end.isEmpty()){

            try {
                Date date = outputFormat.parse(end);
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                date_end.setText(outputFormat.format(cal.getTime()));
            } catch (ParseException e) {
                Log2.error(e.toString());
                date_end.setText(end);
            }

            date_end.setVisibility(View.VISIBLE);
            end_time.setVisibility(View.VISIBLE);
        }else{
            date_end.setVisibility(View.GONE);
            end_time.setVisibility(View.GONE);
        }

        // Monday comes first: character i of the binary string styles tv[i], and "1" means
        // underlined and white. For example, "1000001" marks Monday and Sunday. Days past the
        // string's end are shown as not recurring.
        TextView[] tv = {mo, tu, we, th, fr, sa, su};
        String[] days = new String[tv.length];
        String rec_days = schedules.get(position).getRecurringDaysBinary();
        {
            for (int a = 0; a < tv.length; a++) {
                // A null recurrence string leaves all seven days unmarked.
                days[a] = (rec_days != null && a < rec_days.length()) ? String.valueOf(rec_days.charAt(a)) : "0";
                if (String.valueOf(days[a]).equalsIgnoreCase("1")) {
                    tv[a].setTextColor(context.getResources().getColor(R.color.white_text));
                    // The underline flag is added or cleared explicitly because a recycled row may
                    // still carry it from its previous schedule.
                    tv[a].setPaintFlags(tv[a].getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                } else {
                    tv[a].setTextColor(context.getResources().getColor(R.color.after_text));
                    tv[a].setPaintFlags(tv[a].getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                }

            }
        }

        /**
         * Reset the horizontal margins of the (possibly recycled) row
         */
        ScheduleViewHolder holder = getViewHolder(rowView);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.mainView.getLayoutParams();
        params.rightMargin = 0;
        params.leftMargin = 0;
        holder.mainView.setLayoutParams(params);

        return rowView;
    }

    public void setSchedules(ArrayList<ProfileScheduler> schedules) {
        // Refills the held list object in place, so the superclass keeps seeing the same rows.
        // Passing the list that is already held keeps its contents. The count and rows come from the field.
        if (this.schedules != schedules) {
            this.schedules.clear();
            this.schedules.addAll(schedules);
        }
        sortSchedules();
        notifyDataSetChanged();
    }

    private void sortSchedules() {
        Collections.sort(schedules, new Comparator<ProfileScheduler>() {
            @Override
            public int compare(ProfileScheduler lhs, ProfileScheduler rhs) {
                // Sorts ascending by getStartTimeAsInt; Collections.sort is stable, so schedules
                // with equal start times keep their relative order.
                return lhs.getStartTimeAsInt().compareTo(rhs.getStartTimeAsInt());
            }
        });
    }
}
