/*
 * Binds conversation summaries held in SmsModel objects to item_message cards and turns taps into
 * navigation and deletion. Each bind fills the texts, picks colors and icons by whether the
 * message was sent, styles the row by read state, and attaches fresh click and long-press
 * listeners. A tap opens ChatActivity with the thread id and the shown title. A long press asks
 * for confirmation, then deletes the whole thread from the system SMS store, removes the row from
 * the list shared with the caller, and tells HomeActivity once that list is empty.
 */
package evmedor.ume;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import java.util.List;

/**
 * Premium SMS Thread Adapter for Ume.
 * Handles the conversation list UI with a focus on modern aesthetics.
 */
public class SmsAdapter extends RecyclerView.Adapter<SmsAdapter.MessageViewHolder> {

    /**
     * Stored by reference, not copied, so removals here change the caller's list, and changes the
     * caller makes must be followed by a notify call.
     */
    private final List<SmsModel> smsList;
    private final Context context;

    public SmsAdapter(List<SmsModel> smsList, Context context) {
        this.smsList = smsList;
        this.context = context;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_message, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        SmsModel sms = smsList.get(position);

        // The SmsModel constructors already replace a null or empty address, so this fallback only
        // shows when setAddress stored one afterwards.
        String displayTitle = (sms.getAddress() != null && !sms.getAddress().isEmpty()) 
                ? sms.getAddress() : "Hi User";

        holder.senderName.setText(displayTitle);
        holder.lastMessage.setText(sms.getBody());
        holder.time.setText(sms.getTime());
        holder.date.setText(sms.getDate());

        // Views are recycled, so each branch must set every property the other changes; the
        // received branch hides the type icon that a sent row may have left visible.
        if (sms.isSent()) {
            holder.cardBg.setCardBackgroundColor(Color.parseColor("#F5F5F5"));
            holder.avatarImage.setImageResource(R.drawable.ic_sent);
            holder.typeIcon.setVisibility(View.VISIBLE);
            holder.typeIcon.setImageResource(R.drawable.ic_check_double);
        } else {
            holder.cardBg.setCardBackgroundColor(Color.WHITE);
            holder.avatarImage.setImageResource(R.drawable.ic_received);
            holder.typeIcon.setVisibility(View.GONE);
        }

        applyReadStatus(holder, sms.isRead());

        // --- CLICK LISTENER (OPEN CHAT) ---
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, ChatActivity.class);
            // The chat screen receives the title as shown, including any fallback, rather than the
            // raw address.
            intent.putExtra("thread_id", sms.getThreadId());
            intent.putExtra("address", displayTitle);
            context.startActivity(intent);
        });

        // --- LONG PRESS LISTENER (DELETE THREAD) ---
        holder.itemView.setOnLongClickListener(v -> {
            // The position is read at press time rather than captured at bind, so it follows rows
            // that shifted after earlier deletions.
            showDeleteDialog(sms, holder.getAdapterPosition());
            return true;
        });
    }

    private void applyReadStatus(MessageViewHolder holder, boolean isRead) {
        // Unread rows get bold black text and a visible indicator; read rows get normal grey text
        // and the indicator removed from layout.
        int style = isRead ? Typeface.NORMAL : Typeface.BOLD;
        int color = isRead ? Color.parseColor("#757575") : Color.BLACK;
        
        holder.senderName.setTypeface(null, style);
        holder.lastMessage.setTypeface(null, style);
        holder.lastMessage.setTextColor(color);
        holder.unreadIndicator.setVisibility(isRead ? View.GONE : View.VISIBLE);
    }

    private void showDeleteDialog(SmsModel sms, int position) {
        new androidx.appcompat.app.AlertDialog.Builder(context)
                .setTitle("Delete Conversation")
                .setMessage("Remove this chat with " + sms.getAddress() + "?")
                .setPositiveButton("Delete", (d, w) -> deleteThread(sms, position))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void deleteThread(SmsModel sms, int position) {
        // --- THE ACTUAL DELETE LOGIC ---
        // Ye line mobile ke asli SMS database se use delete karegi
        try {
            // This URI names the whole conversation, so every message with this thread id is
            // deleted, not just the summary row.
            android.net.Uri uri = android.net.Uri.parse("content://sms/conversations/" + sms.getThreadId());
            context.getContentResolver().delete(uri, null, null);

            // Phir list se remove karein aur UI update karein
            smsList.remove(position);
            // Lets the list animate the removal and shift later rows without rebinding everything.
            notifyItemRemoved(position);
            
            // Agar list khali ho gayi toh UI update karein
            if(smsList.isEmpty()) {
                // Only a HomeActivity context gets the empty-list callback; with any other context
                // the list is simply left empty.
                if (context instanceof HomeActivity) {
                    ((HomeActivity) context).updateListFromAdapter(smsList);
                }
            }
        } catch (Exception e) {
            // Agar error aaye toh yahan se handle hoga
            android.widget.Toast.makeText(context, "Error: " + e.getMessage(), android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int getItemCount() { 
        return smsList.size(); 
    }

    /**
     * Looks up each child view once when the row is created, so binding only sets values.
     */
    static class MessageViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView cardBg;
        ImageView avatarImage, typeIcon;
        TextView senderName, lastMessage, time, date;
        View unreadIndicator;

        public MessageViewHolder(View itemView) {
            super(itemView);
            cardBg = itemView.findViewById(R.id.message_card_bg);
            avatarImage = itemView.findViewById(R.id.avatar_image_view);
            senderName = itemView.findViewById(R.id.sender_name);
            lastMessage = itemView.findViewById(R.id.last_message);
            time = itemView.findViewById(R.id.message_time);
            date = itemView.findViewById(R.id.message_date);
            typeIcon = itemView.findViewById(R.id.msg_type_icon);
            unreadIndicator = itemView.findViewById(R.id.unread_indicator_container);
        }
    }
}
