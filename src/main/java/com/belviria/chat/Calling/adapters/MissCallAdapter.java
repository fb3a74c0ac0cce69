/*
 * Shows a list of missed calls in a RecyclerView: the constructor keeps the caller's list and
 * context, onCreateViewHolder inflates item_miss_call rows, and onBindViewHolder copies each
 * MissCall's name and number into the row's text views. The list is read live at each bind and
 * count, so changes to it appear only after the owner notifies the adapter.
 */
package com.belviria.chat.Calling.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belviria.chat.Calling.models.MissCall;
import com.belviria.chat.R;

import java.util.List;

public class MissCallAdapter extends RecyclerView.Adapter<MissCallAdapter.MyViewHolder> {

    private List<MissCall> missCallsList;
    private Context myContext;

    /**
     * Looks up the row's views once per inflated row, so binding does no view searches.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView phone_no, name;
        public ImageView pic;

        public MyViewHolder(View view) {
            super(view);

            pic = (ImageView) view.findViewById(R.id.pic);
            phone_no = (TextView) view.findViewById(R.id.phone_no);
            name = (TextView) view.findViewById(R.id.name);

        }
    }

    public MissCallAdapter(Context activity,List<MissCall> missCalls) {
        this.missCallsList = missCalls;
        this.myContext = activity;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_miss_call, parent, false);


        return new MyViewHolder(itemView);
    }

    @Override
    public int getItemViewType(int pos) {
        // Each position reports its own view type, so RecyclerView never reuses a row built for
        // one position at another.
        return pos;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        MissCall missCall = missCallsList.get(position);
        holder.name.setText(missCall.getName());
        holder.phone_no.setText(missCall.getNumber());
    }

    @Override
    public int getItemCount() {
        return missCallsList.size();
    }
}
