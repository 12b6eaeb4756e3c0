/*
 * Lists StudentObjects by name only, one row per student inflated from the student_info layout and
 * drawn in the app typeface. Recycled rows reuse the ViewHolder stored in their tag, so the text
 * view lookup and font setup run only when a row is first inflated.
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
import com.melvilix.android.BSTS.driver.objects.StudentObject;

import java.util.List;

/* Representing a list of students */
public class StudentsAdapter extends ArrayAdapter<StudentObject> {
    /**
     * Must be an Activity, because getView casts it to obtain a layout inflater.
     */
    private final Context context;
    private final List<StudentObject> students;

    public StudentsAdapter(Context context, List<StudentObject> values) {
        super(context, R.layout.student_info, values);
        this.context = context;
        this.students = values;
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
            holder.studentInfo = rowView.findViewById(R.id.studentInfoStudentsAdapter);
            holder.studentInfo.setTypeface(typeface);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        String studentInfoST = students.get(position).getName();

        holder.studentInfo.setText(studentInfoST);

        return rowView;
    }

    /**
     * Keeps the single text view so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView studentInfo;
    }
}
