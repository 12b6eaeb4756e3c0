/*
 * Binds each ParentObject to a row inflated from parent_layout, putting the name, email, phone and
 * address into one text view in the app font. Rows are recycled through a ViewHolder stored in the
 * view's tag, so view lookups and typeface setup happen only when a row is first inflated. Tapping
 * the edit icon starts AddParentActivity with "Type" set to "Edit" and the row's list index under
 * "Pos".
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
import android.widget.TextView;

import com.melvilix.android.BSTS.driver.Procedures;
import com.melvilix.android.BSTS.driver.R;
import com.melvilix.android.BSTS.driver.activity.AddParentActivity;
import com.melvilix.android.BSTS.driver.objects.ParentObject;

import java.util.List;

/* Representing a list of parents */
public class ParentsAdapter extends ArrayAdapter<ParentObject> {
    /**
     * Must be an Activity, since getView casts it to get a layout inflater; it also supplies the
     * title strings and starts the edit screen.
     */
    private final Context context;
    private final List<ParentObject> parents;

    public ParentsAdapter(Context context, List<ParentObject> values) {
        super(context, R.layout.parent_layout, values);
        this.context = context;
        this.parents = values;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;
        if (rowView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            rowView = inflater.inflate(R.layout.parent_layout, parent, false);

            Procedures procedures = new Procedures();
            Typeface typeface = procedures.getFont(context);

            holder = new ViewHolder();
            holder.parentInfo = rowView.findViewById(R.id.parentInfoParentsAdapter);
            holder.editBtn = rowView.findViewById(R.id.editBtn);
            holder.deleteBtn = rowView.findViewById(R.id.deleteBtn);

            holder.parentInfo.setTypeface(typeface);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // The name is followed by a blank line, and email, phone and address each follow on their
        // own line. Each line is a title string, a space, then the field value.
        String parentInfoST = context.getString(R.string.parent_name) + " " + parents.get(position).getName() + "\n\n" +
                context.getString(R.string.email_title) + " " + parents.get(position).getEmail() + "\n" +
                context.getString(R.string.phone_number_title) + " " + parents.get(position).getPhone() + "\n" +
                context.getString(R.string.address_title) + " " + parents.get(position).getAddress();

        holder.parentInfo.setText(parentInfoST);

        // Set on every bind so that a recycled row always shows the edit icon, whatever visibility
        // it had before.
        holder.editBtn.setVisibility(View.VISIBLE);

        // Replaced on each bind so the captured position belongs to the parent currently shown in
        // this row, not the one a recycled row showed earlier.
        holder.editBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(context, AddParentActivity.class);
                i.putExtra("Type", "Edit");
                i.putExtra("Pos", position);
                context.startActivity(i);
            }
        });

        return rowView;
    }

    static class ViewHolder {
        TextView parentInfo;
        ImageView editBtn, deleteBtn;
    }
}
