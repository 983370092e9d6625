/*
 * Shows a list of widgets to add, built from two parallel lists of icon resource ids and names
 * indexed by position, and lets the user mark one of them. A tap reports the chosen name and
 * position to the owning dialog. It then walks every holder the adapter has created, showing the
 * check mark only on the holder bound to that position.
 */
package com.ralvabex.mybubblz.adapters.recycler.bubbles;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.fragment.bubbles.manage.BubbleManageAddWidgetDialog;

import java.util.ArrayList;

public class ManageAddWidgetAdapter extends RecyclerView.Adapter<ManageAddWidgetAdapter.CategoryViewHolder>{
    private ArrayList<Integer> resource = new ArrayList<>();
    private ArrayList<String> name = new ArrayList<>();
   /**
    * Every holder this adapter creates is kept here so a click can update the check mark on all
    * rows on screen, not only the tapped one.
    */
   private  ArrayList<CategoryViewHolder> holders = new ArrayList<>();
    private BubbleManageAddWidgetDialog dialog;

    public ManageAddWidgetAdapter(BubbleManageAddWidgetDialog dialog, ArrayList<Integer> resource, ArrayList<String> name) {
        this.resource = resource;
        this.name = name;
        this.dialog = dialog;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_add_widget,parent,false);
        CategoryViewHolder viewHolder =  new CategoryViewHolder(view);
        holders.add(viewHolder);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        holder.widgetIcon .setImageResource(resource.get(position));
        holder.widgetName.setText(name.get(position));
        // Binding always hides the mark, so a holder reused for another row loses any check it
        // showed before.
        holder.checkWidget.setVisibility(View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        // The item count follows resource only, so name must hold at least as many entries.
        return resource == null? 0: resource.size();
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
         final ImageView widgetIcon, checkWidget;
         final TextView widgetName;

        CategoryViewHolder(View itemView) {
            super(itemView);

            widgetIcon = itemView.findViewById(R.id.widgetImage);
            checkWidget = itemView.findViewById(R.id.checkWidget);
            widgetName = itemView.findViewById(R.id.widgetName);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            dialog.setCheckWidget(name.get(position), position);
            for (int x = 0; x < holders.size(); x++) {
                // Holders not bound to a row report NO_POSITION and are unchecked along with the
                // rest.
                if (holders.get(x).getAdapterPosition() == position){
                    holders.get(x).checkWidget.setVisibility(View.VISIBLE);
                }else {
                    holders.get(x).checkWidget.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
