/*
 * Date helpers: null-tolerant comparisons of Date values by calendar fields, Parcel encoding of a
 * nullable Date, localized relative strings built from string and plural resources, and Gson
 * adapters that store Date and Calendar as Unix epoch seconds. The four ago/to-go wrappers all
 * funnel into the private getAToGoString, passing a direction, a days-only switch and a set of
 * resource ids. No method keeps state; the Date copies they adjust are local.
 */
package com.fenvator.app.sharyshop.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.text.format.DateFormat;

import com.fenvator.app.sharyshop.R;
import com.fenvator.app.sharyshop.globals.Constants;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateUtils {
    private DateUtils() {}
    
    /**
     * Inclusive upper bound of day counts that getAToGoString prints as days; a larger count
     * switches to months.
     */
    public static final int NUM_DAYS_ATOGO_DISPLAYED = 31;
    /**
     * Inclusive bound of month counts that getAToGoString prints as months; beyond it the result
     * is given in years.
     */
    public static final int NUM_MONTHS_ATOGO_DISPLAYED = 12;
    
    /**
     * Compares day of month, month and year through the deprecated Date getters, which read the
     * default time zone, so the answer depends on the device zone; a null on either side gives
     * false.
     */
    public static boolean isSameDay(Date d1, Date d2) {
        return d1 != null && d2 != null &&
                d1.getDate() == d2.getDate() &&
                d1.getMonth() == d2.getMonth() &&
                d1.getYear() == d2.getYear();
    }

    /**
     * Same as isSameDay without the day-of-month check; a null on either side gives false.
     */
    public static boolean isSameMonth(Date d1, Date d2) {
        return d1 != null && d2 != null &&
                d1.getMonth() == d2.getMonth() &&
                d1.getYear() == d2.getYear();
    }
    
    /**
     * Both bounds are inclusive and compared as epoch milliseconds, so a date equal to begin or
     * end counts as in range; any null argument gives false instead of throwing.
     */
    public static boolean isInRange(Date date, Date begin, Date end) {
    	if(date==null || begin == null || end == null) {
    		return false;
    	} else {
    		long time = date.getTime();
    		long beginTime = begin.getTime();
    		long endTime = end.getTime();
    		return (time>=beginTime && time<=endTime);
    	}
    }
    
    /**
     * Writes a presence byte (1 or 0) and, only when present, the epoch millis; unparcelDate must
     * run at the same position so the parcel's later fields stay in step.
     */
    public static void parcelDate(Parcel dest, Date date) {
    	dest.writeByte((byte) (date != null? 1 : 0));
    	if(date != null) {
    		dest.writeLong(date.getTime());
    	}
    }
    
    public static Date unparcelDate(Parcel source) {
    	// Reads the presence flag first, and consumes the long only when the flag was non-zero,
    	// matching what parcelDate wrote.
    	return source.readByte()!=0? new Date(source.readLong()) : null;
    }
    
    /**
     * Gives the today or yesterday text, or else the formatted date wrapped in fmt_s_on_date_s;
     * null when ctx or date is null.
     */
    public static String getOnDateString(Context ctx, Date date, boolean addYearIfDifferent) {
        String result = null;
        if(ctx != null && date != null) {
            
            // Day numbers come from dividing epoch millis by the day constant, so day boundaries
            // are those of the epoch, not of the local zone; a future date gives a negative diff
            // and takes the formatted branch.
            long currentDays = System.currentTimeMillis() / Constants.ONE_DAY_IN_MILLIS;
            long dateDays = date.getTime() / Constants.ONE_DAY_IN_MILLIS;
            long diff = currentDays-dateDays;
            
            if(diff==0) {
                result = ctx.getString(R.string.today);
            } else if(diff == 1) {
                result = ctx.getString(R.string.yesterday);
            } else {
                
                // Builds a window from one year ago at 23:59:59 to one year ahead at 00:00:00; the
                // second date adds two years to the first.
                Date today1Ybefore = new Date();
                today1Ybefore.setYear(today1Ybefore.getYear()-1);
                today1Ybefore.setHours(23);
                today1Ybefore.setMinutes(59);
                today1Ybefore.setSeconds(59);
                Date today1Yafter = new Date(today1Ybefore.getTime());
                today1Yafter.setYear(today1Ybefore.getYear()+2);
                today1Yafter.setHours(0);
                today1Yafter.setMinutes(0);
                today1Yafter.setSeconds(0);
                
                CharSequence dateStr;
                // Dates strictly inside the window take the short_ formats and all others the full
                // ones; addYearIfDifferent picks the with_month_name variant of either.
                if(!date.after(today1Ybefore) || !date.before(today1Yafter)) {
                    dateStr = DateFormat.format(ctx.getString(addYearIfDifferent? R.string.date_format_with_month_name : R.string.date_format), date);
                } else {
                    dateStr = DateFormat.format(ctx.getString(addYearIfDifferent? R.string.short_date_format_with_month_name : R.string.short_date_format), date);
                }
                result = ctx.getString(R.string.fmt_s_on_date_s, dateStr);
            }
        }
        
        return result;
    }
    
    /**
     * Same branching as getOnDateString, but every branch also appends the time through
     * long_time_format and fmt_s_at_time_s; null when ctx or date is null.
     */
    public static String getOnDateTimeString(Context ctx, Date date, boolean addYearIfDifferent) {
            String result = null;
            if(ctx != null && date != null) {
                
                long currentDays = System.currentTimeMillis() / Constants.ONE_DAY_IN_MILLIS;
                long dateDays = date.getTime() / Constants.ONE_DAY_IN_MILLIS;
                long diff = currentDays-dateDays;
                
                if(diff==0) {
                    result = ctx.getString(R.string.today)+" "+ctx.getString(R.string.fmt_s_at_time_s, DateFormat.format(ctx.getString(R.string.long_time_format), date));
                } else if(diff == 1) {
                    result = ctx.getString(R.string.yesterday)+" "+ctx.getString(R.string.fmt_s_at_time_s, DateFormat.format(ctx.getString(R.string.long_time_format), date));
                } else {
                    
                    Date today1Ybefore = new Date();
                    today1Ybefore.setYear(today1Ybefore.getYear()-1);
                    today1Ybefore.setHours(23);
                    today1Ybefore.setMinutes(59);
                    today1Ybefore.setSeconds(59);
                    Date today1Yafter = new Date(today1Ybefore.getTime());
                    today1Yafter.setYear(today1Ybefore.getYear()+2);
                    today1Yafter.setHours(0);
                    today1Yafter.setMinutes(0);
                    today1Yafter.setSeconds(0);
                    
                    CharSequence dateStr;
                    if(!date.after(today1Ybefore) || !date.before(today1Yafter)) {
                        dateStr = DateFormat.format(ctx.getString(addYearIfDifferent? R.string.date_format_with_month_name : R.string.date_format), date);
                        dateStr = dateStr + " " + ctx.getString(R.string.fmt_s_at_time_s, DateFormat.format(ctx.getString(R.string.long_time_format), date));
                    } else {
                        dateStr = DateFormat.format(ctx.getString(addYearIfDifferent? R.string.short_date_format_with_month_name : R.string.short_date_format), date);
                        dateStr = dateStr + " " + ctx.getString(R.string.fmt_s_at_time_s, DateFormat.format(ctx.getString(R.string.long_time_format), date));
                    }
                    result = ctx.getString(R.string.fmt_s_on_date_s, dateStr);
                }
            }
            return result;
        }
    
    /**
     * Counts days from date2 to date1 on copies moved to noon, so neither argument changes; a null
     * argument throws. d1 gets one extra second, so same-day input gives 1000 ms and 0 days.
     * Example: d1 three days after d2 gives 3 days plus 1 s, divided down to 3, and countFirst
     * adds the sign for 4; same day with countFirst gives 1.
     */
    public static int getDaysDiff(Date date1, Date date2, boolean countFirst) {
    	
    	Date d1 = new Date(date1.getTime());
    	d1.setHours(12); d1.setMinutes(0); d1.setSeconds(1);
    	Date d2 = new Date(date2.getTime());
    	d2.setHours(12); d2.setMinutes(0); d2.setSeconds(0);
    	
    	long diffMs = d1.getTime()-d2.getTime();
    	int diff = (int)(diffMs / Constants.ONE_DAY_IN_MILLIS);
    	if(countFirst) {
    		diff += Long.signum(diffMs);
    	}
    	
    	return diff;
    }
    
    /**
     * With reverse the span is date minus now (time left), otherwise now minus date (time
     * elapsed); the pl_ arguments are resource ids picked by the public wrappers. forceDays skips
     * the minute and hour branches, so the calendar branch always runs. Returns null when ctx or
     * date is null.
     */
    private static String getAToGoString(Context ctx, Date date, boolean reverse, boolean forceDays, boolean countFirstDay, int pl_past_ago, int pl_less_than_a_minute, 
            int pl_minutes, int pl_hours, int pl_days, int pl_months, int pl_years) {
        String result = null;
        
        if(ctx!=null && date != null) {
        long now = System.currentTimeMillis();
        long dateTime = date.getTime();
        long milliseconds = reverse? dateTime - now : now-dateTime;
        Resources res = ctx.getResources();
        
        // A negative span means the date lies on the other side of now for this direction, shown
        // with the pl_past_ago text.
        if(!forceDays && milliseconds < 0) {
            result = res.getString(pl_past_ago);
        } else if(!forceDays && milliseconds < Constants.ONE_HOUR_IN_MILLIS) {
            // Under a minute truncates to 0 and uses the separate less-than-a-minute text instead
            // of a plural.
            int minutes = (int) (milliseconds/Constants.ONE_MINUTE_IN_MILLIS);
            if(minutes <= 0) {
                result = res.getString(pl_less_than_a_minute);
            } else { 
                result = res.getQuantityString(pl_minutes, minutes, minutes);
            }
        } else if(!forceDays && milliseconds < Constants.ONE_DAY_IN_MILLIS) {
            int hours = (int) (milliseconds/Constants.ONE_HOUR_IN_MILLIS);
            result = res.getQuantityString(pl_hours, hours, hours);
        } else {
            // Both instants move to noon, and the side that should be later gets one extra second:
            // a date on today's date then yields +1000 ms and 0 days, while an earlier calendar
            // day yields a negative value and the past text.
            Date d1 = new Date();
            d1.setHours(12); d1.setMinutes(0); d1.setSeconds(reverse? 0 : 1);
            Date d2 = new Date(dateTime);
            d2.setHours(12); d2.setMinutes(0); d2.setSeconds(reverse? 1 : 0);
            
            milliseconds = reverse? d2.getTime()-d1.getTime() : d1.getTime()-d2.getTime();
            
            int days = (int) (milliseconds/Constants.ONE_DAY_IN_MILLIS);
            if(milliseconds<0) {
                result = res.getString(pl_past_ago);
            } else {
            	if(countFirstDay) {
            		days += 1;
            	}
            	
                if(days<=NUM_DAYS_ATOGO_DISPLAYED) {
                    result = res.getQuantityString(pl_days, days, days);
                } else {
                    // Month and year counts use only the year and month fields, not the day count.
                    int years, months;
                    if(reverse) {
                        years = d2.getYear()-d1.getYear();
                        months = d2.getMonth()-d1.getMonth()+(years*12);
                    } else {
                        years = d1.getYear()-d2.getYear();
                        months = d1.getMonth()-d2.getMonth()+(years*12);
                    }
                    // The later of the two dates: the given one in reverse mode, else today.
                    Date later = reverse? d2 : d1, earlier = reverse? d1 : d2;
                    if(months<=NUM_MONTHS_ATOGO_DISPLAYED) {
                        // Drops an unfinished month when the later day of month has not reached
                        // the earlier one, keeping at least 1: today March 10 against January 15
                        // (54 days in a non-leap year, above 31) gives months 2, reduced to 1.
                        if(later.getDate()<earlier.getDate()) {
                            months = Math.max(1, months-1);
                        }
                        result = res.getQuantityString(pl_months, months, months);
                    } else {
                        // Likewise drops an unfinished year when the later date has not reached
                        // the anniversary, keeping at least 1: June 1 two years before March 10
                        // gives months 21 and years 2, reduced to 1.
                        if(later.getMonth()<earlier.getMonth() || (later.getMonth()==earlier.getMonth() && later.getDate()<earlier.getDate())) {
                            years = Math.max(1, years-1);
                        }
                        result = res.getQuantityString(pl_years, years, years);
                    }
                }
            }
        }
        }
        
        return result;
    }
    
    /**
     * Time elapsed since date, from minutes upward; dates after now give the in_the_future_ago
     * text.
     */
    public static String getAgoString(Context ctx, Date date) {
        return getAToGoString(ctx, date, false, false, false, R.string.in_the_future_ago, R.string.less_than_a_minute_ago, R.plurals.plural_fmt_d_minutes_ago, R.plurals.plural_fmt_d_hours_ago,
                                      R.plurals.plural_fmt_d_days_ago, R.plurals.plural_fmt_d_months_ago, R.plurals.plural_fmt_d_years_ago);
    }
    
    /**
     * Time left until date, in minutes or hours when under a day; passed dates give expired_togo.
     * countFirstDay adds one to the day count before it is checked against the 31-day limit.
     */
    public static String getToGoString(Context ctx, Date date, boolean countFirstDay) {
        return getAToGoString(ctx, date, true, false, countFirstDay, R.string.expired_togo, R.string.less_than_a_minute_togo, R.plurals.plural_fmt_d_minutes_togo, R.plurals.plural_fmt_d_hours_togo,
                                  R.plurals.plural_fmt_d_days_togo, R.plurals.plural_fmt_d_months_togo, R.plurals.plural_fmt_d_years_togo);
    }
    
    /**
     * Same as getToGoString with forceDays, so the answer is in days, months or years even when
     * less than a day remains; any time on today's date gives 0 days, or 1 with countFirstDay.
     */
    public static String getDaysToGoString(Context ctx, Date date, boolean countFirstDay) {
        return getAToGoString(ctx, date, true, true, countFirstDay, R.string.expired_togo, R.string.less_than_a_minute_togo, R.plurals.plural_fmt_d_minutes_togo, R.plurals.plural_fmt_d_hours_togo,
                                  R.plurals.plural_fmt_d_days_togo, R.plurals.plural_fmt_d_months_togo, R.plurals.plural_fmt_d_years_togo);
    }
    
    /**
     * Future-phrased variant with forceDays and no first-day count; a past calendar day gives
     * from_now_on.
     */
    public static String getInDaysString(Context ctx, Date date) {
        return getAToGoString(ctx, date, true, true, false, R.string.from_now_on, R.string.in_less_than_a_minute, R.plurals.plural_fmt_in_d_minutes, R.plurals.plural_fmt_in_d_hours,
                                  R.plurals.plural_fmt_in_d_days, R.plurals.plural_fmt_in_d_months, R.plurals.plural_fmt_in_d_years);
    }
	
	/**
	 * Maps Date to and from whole Unix epoch seconds, and JSON null reads and writes as null.
	 * Writing divides millis by 1000, dropping milliseconds: 1500 ms is written as 1 and reads
	 * back as 1000 ms.
	 */
	public static final TypeAdapter<Date> GSON_DATE_ADAPTER_UNIXEPOCH = new TypeAdapter<Date>() {
		@Override
		public Date read(JsonReader reader) throws IOException {
			Date date = null;
			if(reader.peek().equals(JsonToken.NULL)) {
				reader.nextNull();
			} else {
				long seconds = reader.nextLong();
				date = new Date(seconds*1000);
			}
			return date;
			
		}
		@Override
		public void write(JsonWriter writer, Date date) throws IOException {
			if(date==null) {
				writer.nullValue();
			} else {
				writer.value(date.getTime()/1000);
			}
		}
	};
	
	/**
	 * Same seconds encoding for Calendar; read creates a GregorianCalendar in the default zone and
	 * locale and sets only its instant, so a zone held by the written Calendar is not restored.
	 */
	public static final TypeAdapter<Calendar> GSON_CALENDAR_ADAPTER_UNIXEPOCH = new TypeAdapter<Calendar>() {
		@Override
		public Calendar read(JsonReader reader) throws IOException {
			Calendar cal = null;
			if(reader.peek().equals(JsonToken.NULL)) {
				reader.nextNull();
			} else {
				long seconds = reader.nextLong();
				cal = new GregorianCalendar();
				cal.setTimeInMillis(seconds*1000);
			}
			return cal;
		}
		@Override
		public void write(JsonWriter writer, Calendar cal) throws IOException {
			if(cal==null) {
				writer.nullValue();
			} else {
				writer.value(cal.getTimeInMillis()/1000);
			}
			
		}
	};
}
