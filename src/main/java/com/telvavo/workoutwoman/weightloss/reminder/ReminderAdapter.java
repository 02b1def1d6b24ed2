/*
 * Binds the reminder list to rows, with one ReminderItemView per holder, and hands each bound row
 * the update listener. The list reference is kept, not copied, so the owner's changes show up only
 * after the owner calls the matching notify method.
 */
package com.telvavo.workoutwoman.weightloss.reminder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.telvavo.workoutwoman.weightloss.util.CommonUtils;

import java.util.List;

public class ReminderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private Context context;
  private List<Reminder> reminders;
  private ReminderUpdateListener updateListener;

  public ReminderAdapter(Context context, List<Reminder> reminders) {
    this.context = context;
    this.reminders = reminders;
  }

  @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // parent and viewType are not used; every row is the same view type, built with the adapter's
    // context.
    return new ReminderViewHolder(new ReminderItemView(context));
  }

  @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    ((ReminderViewHolder) holder).bind(position);
  }

  @Override public int getItemCount() {
    // A null list shows zero rows.
    return reminders == null ? 0 : reminders.size();
  }

  class ReminderViewHolder extends RecyclerView.ViewHolder {

    private ReminderItemView reminderView;

    ReminderViewHolder(View itemView) {
      super(itemView);
      reminderView = (ReminderItemView) itemView;
    }

    void bind(int index) {
      // An index out of range leaves the row showing whatever it held before.
      if (!CommonUtils.isValidIndex(reminders, index)) {
        return;
      }
      reminderView.setData(reminders.get(index));
      // The listener is passed at bind time, so a setUpdateListener call made after binding
      // reaches only rows bound later.
      reminderView.setOnReminderUpdateListener(updateListener);
    }
  }

  public void setUpdateListener(ReminderUpdateListener updateListener) {
    this.updateListener = updateListener;
  }
}
