/*
 * Binds each ChildObject in the supplied list to a row inflated from child_layout, showing the
 * student's name and address in the app font. Rows are recycled through a ViewHolder kept in the
 * view's tag, so view lookups and font setup run only when a row is first inflated. The edit icon
 * starts AddChildActivity with "Type" set to "Edit" and the row's index in this adapter's list
 * under "Pos".
 */
package com.melvilix.android.BSTS.driver.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvilix.android.BSTS.driver.Procedures;
import com.melvilix.android.BSTS.driver.R;
import com.melvilix.android.BSTS.driver.activity.AddChildActivity;

import java.util.List;

/* Representing a list of children */
public class ChildrenAdapter extends ArrayAdapter<ChildObject> {
    /**
     * Must be an Activity, because getView casts it to obtain a layout inflater; a non-Activity
     * context fails with a ClassCastException on the first inflation.
     */
    private final Context context;
    private final String type;
    /**
     * This is the same list handed to the superclass, so an index here matches the adapter's row
     * positions.
     */
    private final List<ChildObject> children;

    public ChildrenAdapter(Context context, List<ChildObject> values, String type) {
        super(context, R.layout.child_layout, values);
        this.context = context;
        this.children = values;
        this.type = type;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;
        if (rowView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            rowView = inflater.inflate(R.layout.child_layout, parent, false);

            Procedures procedures = new Procedures();
            Typeface typeface = procedures.getFont(context);

            holder = new ViewHolder();
            holder.childInfo = rowView.findViewById(R.id.childInfoChildrenAdapter);
            holder.editDeleteLayout = rowView.findViewById(R.id.editDeleteLayout);
            holder.editBtn = rowView.findViewById(R.id.editBtn);
            holder.deleteBtn = rowView.findViewById(R.id.deleteBtn);

            holder.childInfo.setTypeface(typeface);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // For a child named Sam, the text is the student_name string, a space, Sam, a blank line,
        // then the address_title string, a space and the address.
        String childInfoST = context.getString(R.string.student_name) + " " + children.get(position).getName() + "\n\n" +
                context.getString(R.string.address_title) + " " + children.get(position).getAddress();

        // A new listener is attached on every bind, recycled rows included, so it captures the
        // current position; otherwise a reused row would open the child it showed before.
        holder.editBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(context, AddChildActivity.class);
                i.putExtra("Type", "Edit");
                i.putExtra("Pos", position);
                context.startActivity(i);
            }
        });


        holder.childInfo.setText(childInfoST);

        return rowView;
    }

    static class ViewHolder {
        TextView childInfo;
        ImageView editBtn, deleteBtn;
        LinearLayout editDeleteLayout;
    }
}
