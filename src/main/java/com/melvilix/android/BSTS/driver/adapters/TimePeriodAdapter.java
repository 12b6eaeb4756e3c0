/*
 * Shows each TimePeriodObject in the student_info row layout as one block of text giving its name,
 * time and translated type, in the app font. Rows are recycled through a ViewHolder kept in the
 * view's tag.
 */
package com.melvilix.android.BSTS.driver.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melvilix.android.BSTS.driver.Procedures;
import com.melvilix.android.BSTS.driver.R;
import com.melvilix.android.BSTS.driver.objects.TimePeriodObject;

import java.util.List;

/* Displaying list of time periods */
public class TimePeriodAdapter extends ArrayAdapter<TimePeriodObject> {
    /**
     * Must be an Activity, because getView casts it to get a layout inflater; it also supplies the
     * title strings and the context for translation.
     */
    private final Context context;
    private final List<TimePeriodObject> timePeriods;

    public TimePeriodAdapter(Context context, List<TimePeriodObject> values) {
        // Shares the student_info layout and its text view id with StudentsAdapter, so a change to
        // that layout affects both lists.
        super(context, R.layout.student_info, values);
        this.context = context;
        this.timePeriods = values;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;
        if (rowView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            rowView = inflater.inflate(R.layout.student_info, parent, false);

            Procedures procedures = new Procedures();
            Typeface typeface = procedures.getFont(context);

            holder = new ViewHolder();
            holder.timePeriodInfo = rowView.findViewById(R.id.studentInfoStudentsAdapter);
            holder.timePeriodInfo.setTypeface(typeface);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // The raw type goes through Procedures.translateTimePeriodType to get the display text.
        // The result is the name, a blank line, the time, a line break, then the type, each after
        // its title string and a space.
        String timePeriodInfoST = context.getString(R.string.name_ttl) + " " + timePeriods.get(position).getName() + "\n\n" +
                context.getString(R.string.time_ttl) + " " + timePeriods.get(position).getTime() + "\n" +
                context.getString(R.string.type_ttl) + " " + new Procedures().translateTimePeriodType(context, timePeriods.get(position).getType());


        holder.timePeriodInfo.setText(timePeriodInfoST);

        return rowView;
    }

    static class ViewHolder {
        TextView timePeriodInfo;
    }
}
