/*
 * Lists each StudentObject in a row from student_attendance_layout, with the student's name and a
 * checkbox showing the isPresent value, both in the app font. Rows are recycled through a
 * ViewHolder kept in the view's tag, so lookups and font setup run only on first inflation.
 */
package com.melvilix.android.BSTS.driver.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melvilix.android.BSTS.driver.Procedures;
import com.melvilix.android.BSTS.driver.R;
import com.melvilix.android.BSTS.driver.objects.StudentObject;

import java.util.List;

/* Representation of students attendance at Driver side */
public class StudentAttendanceAdapter extends ArrayAdapter<StudentObject> {
    /**
     * Must be an Activity, because getView casts it to get a layout inflater.
     */
    private final Context context;
    private final List<StudentObject> students;

    public StudentAttendanceAdapter(Context context, List<StudentObject> values) {
        super(context, R.layout.student_attendance_layout, values);
        this.context = context;
        this.students = values;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;
        if (rowView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            rowView = inflater.inflate(R.layout.student_attendance_layout, parent, false);

            Procedures procedures = new Procedures();
            Typeface typeface = procedures.getFont(context);

            holder = new ViewHolder();
            // The name view in this layout carries the childInfoChildrenAdapter id, so the lookup
            // uses that id.
            holder.studentInfo = rowView.findViewById(R.id.childInfoChildrenAdapter);
            holder.isPresentCb = rowView.findViewById(R.id.isPresentCb);

            holder.studentInfo.setTypeface(typeface);
            holder.isPresentCb.setTypeface(typeface);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        String childInfoST = students.get(position).getName();

        holder.studentInfo.setText(childInfoST);
        // Set on every bind because a recycled row keeps the checked state of the student it
        // showed before; skipping this would show another student's attendance.
        holder.isPresentCb.setChecked(students.get(position).isPresent());
        return rowView;
    }

    static class ViewHolder {
        TextView studentInfo;
        CheckBox isPresentCb;
    }
}
