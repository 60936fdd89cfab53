/*
 * Contract for pickers that display and return a single Date.
 */
package com.dalmerio.wheel;

import java.util.Date;

public interface MagentaTimePicker {

    void setDate(Date date, boolean animation);

    Date getDate();

}
