/*
 * Adapter for a list of editable serial fields backed by the serials list. addEmptySerial appends
 * a blank row, each row's EditText writes its text back into the list through a SerialTextWatcher,
 * and getSerials returns that same list. The row view's tag holds the view holder, while the
 * EditText's own tag holds its current watcher so the watcher can be removed when the view is
 * reused.
 */
package jalvevan.teltabex.com.lumifihotel.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.teltabex.hospitality.R;

import java.util.ArrayList;

import app.logging.Log2;
import jalvevan.teltabex.com.lumifihotel.HotelActivity;

public class ManualLightsAdapter extends BaseAdapter {

	Context context;
	ArrayList<String> serials = new ArrayList<>();

	private static LayoutInflater inflater = null;

	int textSize;	
	int largeTextSize;

	public ManualLightsAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Same sizing as the light list: 3.4% of screen width, at least 14dp, with the large size
		// 1.2 times that. Only the large size is applied to the field.
		textSize = (int)(HotelActivity.screenWidth*3.4/100);
		int ts = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,  context.getResources().getDisplayMetrics());
		if(ts > textSize){
			textSize = ts;
		}
		largeTextSize = (int)(textSize*1.2f);
	}

	@Override
	public int getCount() {
		return serials.size();
	}

	@Override
	public Object getItem(int pos) {
		return serials.get(pos);
	}

	public void addEmptySerial(){
		// New rows are empty strings, which hasSerial does not count.
		serials.add("");
		notifyDataSetChanged();
	}

    // 1 if at least one non-empty serial has been entered, otherwise 0
    public int hasSerial() {
        // For example, ["", "A1"] skips the empty first entry and returns 1, while [] or ["",
        // null] returns 0.
        if (serials.size() > 0) {
            for (int index = 0; index < serials.size(); index++) {
                if(serials.get(index) == null || serials.get(index).isEmpty()){
                    continue;
                }else{
                    return 1;
                }
            }
        } else {
            return 0;
        }
        return 0;
    }

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView( final int position, View convertView, ViewGroup parent) {
        ManualLightsViewHolder holder;

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.bridge_lights_manual_adapter_item, parent, false);
			holder = new ManualLightsViewHolder();
			holder.serialView = (EditText) convertView.findViewById(R.id.serial_view);
			holder.serialView.setTextSize(TypedValue.COMPLEX_UNIT_PX, largeTextSize);
			convertView.setTag(holder);
		} else {
			holder = (ManualLightsViewHolder) convertView.getTag();
		}
        Log2.error("position="+position);
        Log2.error("text size="+textSize);
        Log2.error("view text size="+holder.serialView.getTextSize());
        SerialTextWatcher oldWatcher = (SerialTextWatcher) holder.serialView.getTag();
        // The old watcher must be removed before setText; otherwise loading this row's text into a
        // reused field would overwrite the serial at the row it showed before.
        if(oldWatcher != null){
            holder.serialView.removeTextChangedListener(oldWatcher);
        }

        String txt = serials.get(position);
        holder.serialView.setText(txt);

        final ManualLightsViewHolder captured = holder;
        holder.serialView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captured.serialView.requestFocus();
            }
        });

        // Bound to this position, so edits land in serials at that index.
        SerialTextWatcher newWatcher = new SerialTextWatcher(serials.get(position),position);
        holder.serialView.setTag(newWatcher);
        holder.serialView.addTextChangedListener(newWatcher);
		return convertView;
	}

    public class ManualLightsViewHolder {
		EditText serialView;
    }

    private class SerialTextWatcher implements TextWatcher {

        int position;
        private String initialValue;
        private boolean edited = false;


        private SerialTextWatcher(String initialValue, int position) {
            this.initialValue = initialValue;
            this.position = position;
        }
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            String serialTxt = editable.toString();
            // Every change replaces the whole entry with the field's current text.
            serials.set(position,serialTxt);
            edited = true;
        }

    }

    public ArrayList<String> getSerials() {
        // Returns the live list, not a copy, so callers see later edits.
        return serials;
    }

    public void setSerials(ArrayList<String> serials) {
        // Replaces the backing list by reference and redraws the rows.
        this.serials = serials;
        notifyDataSetChanged();
    }
}
