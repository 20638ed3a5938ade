/*
 * Builds a list of tickets from XML callbacks and reshapes it for display. XmlResultParser calls
 * onOpenTag, which starts a Ticket per root element and a TicketHistory per histories element, and
 * onValue, which fills the newest ticket or its newest history. Callers then filter with
 * keepAvailable or keepActive, flag with markExpired, split one-time tickets with expandOneTime,
 * count with countNew and order with sortByStatus, all on the shared tickets list. Several of
 * these swap in a new list, so a reference taken earlier from getTickets can go stale or be
 * emptied.
 */
package jp.gartador.bacchus.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.loader.XmlResultParser;

public class TicketList extends XmlResultParser {
	
	private String listName = "TicketDataList";
    private boolean loaded = false;
	private ArrayList<Ticket> tickets = new ArrayList<Ticket>();
	/**
	 * Count set by countNew; -1 until countNew first runs.
	 */
	private int newCount = -1;
    public class TicketHistory{
    	private int changeTo = 0;
    	private Date created = null;
    	
    	public int getChangeTo(){
    		return changeTo;
    	}
    	
    	public Date getCreated(){
    		return created;
    	}
    	
    }
	
	/**
	 * チケット一覧の通知先
	 */
	public interface Listener {
	}

	public class Ticket{
		private int id = 0;
		private int ticketsId = 0;
		private int inventoryQuantity = 0;
		private int usedQuantity = 0;
		private Date availabledAt = null;
		private Date expiredAt = null;
		private boolean keepDisplayOn = false;
		private int quantity = 0;
		private String name = "";
		private String bgColor = null;
		private int thumbnailImageId = 0;
		private int topImageId = 0;
		private boolean newFlag = false;
		private ArrayList<TicketHistory> histories = new ArrayList<TicketHistory>();
		private String usersName = "";
		private Date created = null;
		private Date modified = null;
		private String qrCodeHash;
		private boolean expired = false;
		private String barcodeNumber = "";
		private int onetime = 0;
		/**
		 * Null until resetChildren runs, as expandTicket does for each parent it builds.
		 */
		private ArrayList<Ticket> children = null;
		private Ticket parent = null;
		private boolean soldOut = false;
		private Date lastUsedDate = null;

		public int getId(){
    		return id;
    	}

        public void setLastUsedDate(Date lastUsedDate) {
            this.lastUsedDate = lastUsedDate;
        }

        public void setParent(Ticket parent) {
            this.parent = parent;
        }

        public void setSoldOut(boolean soldOut) {
            this.soldOut = soldOut;
        }

        public void setInventoryQuantity(int inventoryQuantity) {
            this.inventoryQuantity = inventoryQuantity;
        }

        public int getTicketsId(){
    		return ticketsId;
    	}

        public void setUsedQuantity(int usedQuantity) {
            this.usedQuantity = usedQuantity;
        }

        public int getInventoryQuantity() {
    		return inventoryQuantity;
    	}

    	public int getUsedQuantity(){
    		return usedQuantity;
    	}
    	
    	public Date getAvailabledAt(){
    		return availabledAt;
    	}
    	
    	public Date getExpiredAt(){
    		return expiredAt;
    	}
    	
    	public String getName(){
    		return name;
    	}
    	
    	public String getBgColor(){
    		return bgColor;
    	}
    	
    	public int getThumbnailImageId(){
    		return thumbnailImageId;
    	}
    	
    	public int getTopImageId(){
    		return topImageId;
    	}
    	
    	public boolean isNew(){
    		return newFlag;
    	}
    	
    	public ArrayList<TicketHistory> getHistories(){
    		return histories;
    	}
    	
    	public Date getCreated(){
    		return created;
    	}
    	
    	public boolean isExpired(){
    		return expired;
    	}

    	public String getBarcodeNumber(){
			return barcodeNumber;
		}

		public int getOnetime(){return onetime;}

        public ArrayList<Ticket> getChildren() {
            return children;
        }

        public Ticket getParent() {
            return parent;
        }
		/**
		 * Clears any existing list before replacing it, so holders of the old list also see it
		 * empty.
		 */
		public void resetChildren(){
			if (children != null && children.size() != 0) {
				children.clear();
			}
			children = new ArrayList<TicketList.Ticket>();

		}

		public Date getLastUsedDate() {
            return lastUsedDate;
        }

        /**
         * Copies scalar fields and gives the copy its own histories list holding the same
         * TicketHistory objects, so clearing or adding to it leaves this ticket's list untouched.
         * Parent, children and lastUsedDate start unset on the copy.
         */
        public Ticket copy(){
			Ticket ticket = new Ticket();
			ticket.id = this.id;
			ticket.ticketsId = this.ticketsId;
			ticket.inventoryQuantity = this.inventoryQuantity;
			ticket.usedQuantity = this.usedQuantity;
			ticket.availabledAt = this.availabledAt;
			ticket.expiredAt = this.expiredAt;
			ticket.keepDisplayOn = this.keepDisplayOn;
			ticket.quantity = this.quantity;
			ticket.name = this.name;
			ticket.bgColor = this.bgColor;
			ticket.thumbnailImageId = this.thumbnailImageId;
			ticket.topImageId = this.topImageId;
			ticket.newFlag = this.newFlag;
			ticket.histories = new ArrayList<TicketHistory>(this.histories);
			ticket.usersName = this.usersName;
			ticket.created = this.created;
			ticket.modified = this.modified;
			ticket.qrCodeHash = this.qrCodeHash;
			ticket.barcodeNumber = this.barcodeNumber;
			ticket.onetime = this.onetime;
			ticket.children = null;
			ticket.parent = null;
			ticket.soldOut = this.soldOut;
			ticket.expired = this.expired;
			ticket.lastUsedDate = null;
			return ticket;
		}
	}
	
	public TicketList() {
		super();
		
	}

	@Override
	protected void onOpenTag(String currentTagName) {
        // Each root element starts a new ticket; later values and histories attach to the last
        // ticket in the list.
        if(currentTagName.equals("root")){
			Ticket ticket = new Ticket();
			ticket.histories = new ArrayList<TicketHistory>();
	        tickets.add(ticket);
        }

        // A histories element must follow a root element, since it reads the last ticket; each one
        // appends an empty history that onValue then fills.
        if(currentTagName.equals("histories")){
        	Ticket ticket = tickets.get(tickets.size() - 1);
        	if(ticket.histories == null){
        		ticket.histories = new ArrayList<TicketHistory>();
        	}
        	ticket.histories.add(new TicketHistory());
        }
		
	}

	@Override
	protected void onValue(String currentTagName, String name, String value) {
	// Values are routed by the enclosing tag: root fields go to the newest ticket, histories
	// fields to that ticket's newest history; numeric fields go through Integer.valueOf, which
	// throws NumberFormatException on non-numeric text.
	if(currentTagName.equals("root")){
		if(tickets.size() > 0){
			Ticket ticket = tickets.get(tickets.size() - 1);
			
			if(name.equals("id")){
				ticket.id = Integer.valueOf(value);
			}
			else if(name.equals("tickets_id")){
				ticket.ticketsId = Integer.valueOf(value);
			}
			else if(name.equals("inventory_quantity")){
				ticket.inventoryQuantity = Integer.valueOf(value);
				// An inventory of zero marks the ticket sold out at parse time, which sortByStatus
				// reads when grouping.
				if(ticket.inventoryQuantity == 0) {
					ticket.soldOut = true;
				}
			}
			else if(name.equals("used_quantity")){
				ticket.usedQuantity = Integer.valueOf(value);
			}
			else if(name.equals("availabled_at")){
				ticket.availabledAt = CommonUtils.parseDate(value, "yyyy-MM-dd HH:mm:ss");
			}
			else if(name.equals("expired_at")){
				ticket.expiredAt = CommonUtils.parseDate(value, "yyyy-MM-dd HH:mm:ss");
			}
			else if(name.equals("keep_display_on")){
				// Any nonzero value turns the flag on; for example 2 gives true.
				if(Integer.valueOf(value) == 0){
					ticket.keepDisplayOn = false;
				}else{
					ticket.keepDisplayOn = true;
				}
			}
			else if(name.equals("quantity")){
				try{
					ticket.quantity = Integer.valueOf(value);
				}
				catch(Exception e) {}
				finally{
					ticket.quantity = 0;
				}
			}
			else if(name.equals("name")){
				ticket.name = value;
			}
			else if(name.equals("bg_color")){
				ticket.bgColor = value;
				// Values under six characters, such as "FFF", fall back to the default; six or
				// more are kept unchanged.
				if(ticket.bgColor.length() < 6){
					ticket.bgColor = "000000";
				}
			}
			else if(name.equals("thumbnail_image_id")){
				ticket.thumbnailImageId = Integer.valueOf(value);
			}
			else if(name.equals("top_image_id")){
				ticket.topImageId = Integer.valueOf(value);
			}
			else if(name.equals("is_new")){
				if(Integer.valueOf(value) == 0){
					ticket.newFlag = false;
				}else{
					ticket.newFlag = true;
				}
			}
			else if(name.equals("users_name")){
				ticket.usersName = value;
			}
			else if(name.equals("created")){
				ticket.created = CommonUtils.parseDate(value, "yyyy-MM-dd HH:mm:ss");
			}
			else if(name.equals("modified")){
				ticket.modified = CommonUtils.parseDate(value, "yyyy-MM-dd HH:mm:ss");
			}
			else if(name.equals("qr_code_hash")){
				ticket.qrCodeHash = value ;
			}
			else if(name.equals("barcode_number")){
				ticket.barcodeNumber = value;
			}
			else if(name.equals("onetime")){
				ticket.onetime = Integer.valueOf(value);
			}
		}
	}
	else if(currentTagName.equals("histories")){
		if(tickets.size() > 0){
			Ticket ticket = tickets.get(tickets.size() - 1);
			if(ticket.histories.size() > 0){
				TicketHistory history = ticket.histories.get(ticket.histories.size() - 1);
				
				if(name.equals("change_to")){
					history.changeTo = Integer.valueOf(value);
				}
				else if(name.equals("created")){
					history.created = CommonUtils.parseDate(value, "yyyy-MM-dd HH:mm:ss");
				}
			}
		}
	}
		
	}
    /**
     * Splits a multi-unit ticket into one-unit entries appended to tl: a parent holding one unit,
     * then unused children, then used children, each child linked to the parent. The parent takes
     * an unused unit if any exist, otherwise a used one plus the last history. For iq 3, uq 2 and
     * histories h0..h2, the parent is unused, iq drops to 2, and tl gets the parent, two unused
     * copies and two used copies holding h2 and h1.
     */
    public void expandTicket(Ticket t, ArrayList<Ticket> tl) {
        int iq = t.inventoryQuantity;
        int uq = t.usedQuantity;
		int histories = t.histories.size();
		Ticket parent = t.copy();
		parent.setParent(null);
		if (iq != 0) {
			parent.setInventoryQuantity(1);
			parent.setUsedQuantity(0);
			if (iq > 0)
				iq--;
		} else {
            parent.setInventoryQuantity(0);
            parent.setUsedQuantity(1);
            if(uq > 0)
                uq--;
			// A used parent takes the newest history and decrements histories, so the used
			// children start from the one before it.
			if (histories > 0) {
				TicketHistory tc = t.getHistories().get(t.getHistories().size() - 1);
				if(tc != null) {
					parent.histories.clear();
					parent.histories.add(tc);
				}
				histories--;
			}
        }
		tl.add(parent);
        if (iq + uq > 0) {
			parent.resetChildren();

            for (int i = 0; i < iq; i++) {
                Ticket t2 = t.copy();
                t2.setInventoryQuantity(1);
                t2.setUsedQuantity(0);
                t2.setParent(parent);
				parent.children.add(t2);
                tl.add(t2);
            }
            for (int i = 0; i < uq; i++) {
                Ticket t2 = t.copy();
                t2.setInventoryQuantity(0);
                t2.setUsedQuantity(1);
                // Every used child is flagged sold out, so with inventory 0 sortByStatus puts it
                // in the last group.
                t2.setSoldOut(true);
				if(histories > 0) {
					// Children walk histories backwards from the current count: with histories now
					// 2, child 0 gets index 1 and child 1 gets index 0.
					TicketHistory tc = t.histories.get(histories - 1 - i);
					if (tc != null) {
						t2.histories.clear();
						t2.histories.add(tc);

					}
				}
                t2.setParent(parent);
				parent.children.add(t2);
                tl.add(t2);
            }
        }
    }



    public ArrayList<Ticket> getTickets(){
		return tickets;
	}
	
	/**
	 * Keeps tickets that have an availability date. The old list object is cleared before being
	 * replaced, so earlier references from getTickets end up empty.
	 */
	public void keepAvailable(){
		ArrayList<Ticket> available = new ArrayList<Ticket>();
		
		for(Ticket t : tickets){
			if(t.availabledAt != null){
				available.add(t);
			}
		}
		tickets.clear();
        tickets = available;
	}
	
	public void keepActive(){
		ArrayList<Ticket> active = new ArrayList<Ticket>();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		Date presentTime = calendar.getTime();

		for(Ticket t : tickets){
			// Tickets with keepDisplayOn stay whenever they have an availability date; others need
			// the current time to be at or past it, so one starting an hour from now is dropped.
			if(t.keepDisplayOn) {
				if(t.availabledAt != null) {
					active.add(t);
				}
			}else {
				if(t.availabledAt != null) {
					if (presentTime.getTime() >= t.availabledAt.getTime()) {
						active.add(t);
					}
				}
			}
		}
		tickets.clear();
        tickets = active;
	}
	
	/**
	 * Marks tickets whose expiry lies strictly in the past; this method never clears the flag, and
	 * tickets without an expiry stay unexpired.
	 */
	public void markExpired(){
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		Date presentTime = calendar.getTime();
		for(Ticket t : tickets){
			if(t.expiredAt != null){
				if(presentTime.getTime() > t.expiredAt.getTime()){
					t.expired = true;
				}
			}
		}
	}
	
	/**
	 * Clears the new flag on every ticket with that id, so the copies made by expandOneTime are
	 * all marked read.
	 */
	public void markAsRead(int ticketId){
		for(Ticket t : tickets){
			if(ticketId == t.id){
				t.newFlag = false;
			}
		}
	}
	
	/**
	 * Counts new tickets that are not expired and still have inventory, so markExpired must run
	 * first for expiry to count; a ticket with inventory 0 is never counted.
	 */
	public void countNew(){
		newCount = 0;
		for(Ticket t : tickets){
			if(t.newFlag && !t.isExpired() && t.inventoryQuantity != 0){
				++newCount;
			}
		}
	}

	/**
	 * Regroups tickets into three runs, each newest first: active (not expired, inventory above 0)
	 * by created, expired but not sold out by expiry, and everything else by last used date. For
	 * example, an expired ticket with inventory 2 lands in the second run, while an unexpired one
	 * with inventory 0 lands in the third. The same list object is refilled, unlike the filter
	 * methods.
	 */
	public void sortByStatus(){
		if(tickets.size() > 1) {
			ArrayList<Ticket> active = new ArrayList<Ticket>();
			ArrayList<Ticket> expired = new ArrayList<Ticket>();
			ArrayList<Ticket> soldOut = new ArrayList<Ticket>();
			for(Ticket t : tickets){
				if((t.expired != true) && (t.inventoryQuantity > 0)){
					active.add(t);
					continue;
				}
				else if((t.soldOut != true) && (t.expired == true)){
					expired.add(t);
					continue;
				}
				// Only tickets that are neither active nor unsold-expired reach here; a ticket
				// with no histories keeps no last used date.
				TicketHistory tc = t.getHistories().isEmpty() ? null : t.getHistories().get(t.getHistories().size() - 1);
				if(tc != null) {
					t.setLastUsedDate(tc.created);
				}
				soldOut.add(t);

			}
			tickets.clear();
			tickets.addAll(sortTickets(active, "CREATE"));
			tickets.addAll(sortTickets(expired, "EXPIRED_AT"));
			tickets.addAll(sortTickets(soldOut, "LAST_USED_DATE"));
		}
	}

	/**
	 * Replaces each ticket whose onetime is 1 with the entries built by expandTicket, keeping
	 * other tickets and the overall order.
	 */
	public void expandOneTime(){
		ArrayList<Ticket> all = new ArrayList<Ticket>();
		for(Ticket t : tickets){
			if(t.onetime == 1) {
                expandTicket(t,all);
			} else {
				all.add(t);
			}
		}
		tickets.clear();
		tickets = all;
	}

	/**
	 * Sorts the given group in place and returns it. Dates compare in descending order, so the
	 * later date comes first; a pair where either date is null compares as equal, and
	 * Collections.sort keeps equal elements in their prior order.
	 */
	private ArrayList<Ticket> sortTickets(ArrayList<Ticket> tickets, final String sortKey){
	Collections.sort(tickets, new Comparator (){
			public int compare(Object t1, Object t2){
				return compareTickets((Ticket)t1, (Ticket)t2);
			}
			int compareTickets(Ticket t1, Ticket t2){
				if(sortKey.equals("CREATE")){
					// compare the creation date
					if(t1.getCreated() != null && t2.getCreated() != null){
						if(t1.getCreated().getTime() > t2.getCreated().getTime()){
							return -1;
						}
						else if(t1.getCreated().getTime() < t2.getCreated().getTime()){
							return 1;
						}
						return t1.getCreated().compareTo(t2.getCreated());
					}
				}
				else if(sortKey.equals("EXPIRED_AT")){
					// compare the expiration date
					if(t1.getExpiredAt() != null && t2.getExpiredAt() != null){
						if(t1.getExpiredAt().getTime() > t2.getExpiredAt().getTime()){
							return -1;
						}
						else if(t1.getExpiredAt().getTime() < t2.getExpiredAt().getTime()){
							return 1;
						}
						return t1.getExpiredAt().compareTo(t2.getExpiredAt());
					}
				}
				else{
					// compare the last used date
					if(t1.getLastUsedDate() != null && t2.getLastUsedDate() != null){
						if(t1.getLastUsedDate().getTime() > t2.getLastUsedDate().getTime()){
							return -1;
						}
						else if(t1.getLastUsedDate().getTime() < t2.getLastUsedDate().getTime()){
							return 1;
						}
						return t1.getLastUsedDate().compareTo(t2.getLastUsedDate());
					}
				}
				return 0;
			}
		});
		return tickets;
	}

    /**
     * Empties the old list object too, so lists obtained earlier from getTickets become empty.
     */
    public void clear(){
        if(tickets != null && tickets.size() != 0) {
			tickets.clear();
        }
		tickets = new ArrayList<TicketList.Ticket>();
    }

}
