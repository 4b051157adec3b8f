/*
 * Describes a message template by id, name and text, plus typed variables. Each Variable subclass
 * sets its type code in its constructor, renders its value with toString, checks it with validate,
 * and copies its definition with clone. MessageTemplate.clone() copies the strings and calls clone
 * on each variable, so a copy can be filled in without touching the source. Only the date and time
 * variables carry their value into a clone; the other kinds copy their limits or choices and leave
 * the value at its default.
 */
package com.milalia.eptt.core.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MessageTemplate {

    public int id;
    public String name;
    public String template;

    public Variable[] variables;

    /**
     * Base for the variable kinds; the type code is protected and fixed by each subclass
     * constructor to one of the TYPE_ constants.
     */
    public static abstract class Variable {

        public String name;
        public String hint;

        protected int type;

        public static final int TYPE_STRING = 0;
        public static final int TYPE_INT = 1;
        public static final int TYPE_DECIMAL = 2;
        public static final int TYPE_ENUM = 3;
        public static final int TYPE_DATE = 4;
        public static final int TYPE_TIME = 5;

        @Override
        public abstract String toString();
        public abstract boolean validate();
        @Override
        public abstract Variable clone();

    }

    public static final class DecimalVariable extends Variable {

        public float value;

        public float min;
        public float max;

        public int decimals;

        public DecimalVariable() {
            type = TYPE_DECIMAL;
        }

        @Override
        public String toString() {
            // The pattern is built from decimals, so with 2 decimals 3.14159 becomes "3.14".
            // String.format uses the default locale, which can change the decimal separator.
            return String.format("%." + decimals + "f", value);
        }

        @Override
        public boolean validate() {
            boolean result = false;
            // Bounds are inclusive, and a NaN value fails because every comparison with NaN is
            // false.
            if (value >= min && value <= max) {
                result = true;
            }
            return result;
        }

        /**
         * Copies type, name, hint, limits and decimals; value starts at 0.
         */
        @Override
        public Variable clone() {
            DecimalVariable temp = new DecimalVariable();
            temp.type = type;
            temp.name = (name == null) ? null : new String(name);
            temp.hint = (hint == null) ? null : new String(hint);
            temp.min = min;
            temp.max = max;
            temp.decimals = decimals;
            return temp;
        }

    }

    public static final class IntegerVariable extends Variable {

        public int value;

        public int min;
        public int max;

        public IntegerVariable() {
            type = TYPE_INT;
        }

        @Override
        public String toString() {
            return Integer.toString(value);
        }

        @Override
        public boolean validate() {
            boolean result = false;
            // Inclusive range, so min 1 and max 10 accept 1 and 10.
            if (value >= min && value <= max) {
                result = true;
            }
            return result;
        }

        @Override
        public Variable clone() {
            // Copies the definition and limits; value starts at 0.
            IntegerVariable temp = new IntegerVariable();
            temp.type = type;
            temp.name = (name == null) ? null : new String(name);
            temp.hint = (hint == null) ? null : new String(hint);
            temp.min = min;
            temp.max = max;
            return temp;
        }

    }

    public static final class StringVariable extends Variable {

        public String value;

        public int min;
        public int max;

        public StringVariable() {
            type = TYPE_STRING;
        }

        @Override
        public String toString() {
            return value;
        }

        @Override
        public boolean validate() {
            boolean result = false;
            // value must be non-null, and min and max bound its length. With min 1 and max 3,
            // "abcd" fails and "" fails.
            int len = value.length();
            if (len >= min && len <= max) {
                result = true;
            }
            return result;
        }

        @Override
        public Variable clone() {
            // Copies the length limits; value starts as null.
            StringVariable temp = new StringVariable();
            temp.type = type;
            temp.name = (name == null) ? null : new String(name);
            temp.hint = (hint == null) ? null : new String(hint);
            temp.min = min;
            temp.max = max;
            return temp;
        }

    }

    public static final class EnumerationVariable extends Variable {

        /**
         * The allowed choices; value must equal one of them exactly.
         */
        public String[] values;

        public String value;

        public EnumerationVariable() {
            type = TYPE_ENUM;
        }

        @Override
        public String toString() {
            return value;
        }

        @Override
        public boolean validate() {
            boolean found = false;
            // values must be non-null. Null entries are skipped, and a null value never matches.
            for (int i = 0; i < values.length; ++i) {
                if (values[i] != null && values[i].equals(value)) {
                    found = true;
                    break;
                }
            }
            return found;
        }

        @Override
        public Variable clone() {
            EnumerationVariable temp = new EnumerationVariable();
            temp.type = type;
            temp.name = (name == null) ? null : new String(name);
            temp.hint = (hint == null) ? null : new String(hint);
            // The choice list is copied entry by entry into new strings; the selected value starts
            // as null.
            if (values == null) {
                temp.values = null;
            } else {
                int len = values.length;
                temp.values = new String[len];
                for (int i = 0; i < len; ++i) {
                    temp.values[i] = new String(values[i]);
                }
            }
            return temp;
        }

    }

    public static final class DateVariable extends Variable {

        public Date date;

        public String format;

        public DateVariable() {
            type = TYPE_DATE;
        }

        @Override
        public String toString() {
            // Any exception, for example from a null or invalid pattern, produces the text "ERROR"
            // instead of propagating.
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
                return simpleDateFormat.format(date);
            } catch (Exception e) {
                return "ERROR";
            }
        }

        @Override
        public boolean validate() {
            // No check is made; any date and format pass.
            return true;
        }

        @Override
        public Variable clone() {
            DateVariable temp = new DateVariable();
            temp.type = type;
            temp.name = (name == null) ? null : new String(name);
            temp.hint = (hint == null) ? null : new String(hint);
            temp.format = (format == null) ? null : new String(format);
            // The Date is cloned so the copy and the source don't share one mutable object.
            temp.date = (date != null) ? ((Date)date.clone()) : null;
            return temp;
        }

    }

    /**
     * Same as DateVariable but tagged TYPE_TIME; format decides which parts are shown.
     */
    public static final class TimeVariable extends Variable {

        public Date date;

        public String format;

        public TimeVariable() {
            type = TYPE_TIME;
        }

        @Override
        public String toString() {
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
                return simpleDateFormat.format(date);
            } catch (Exception e) {
                return "ERROR";
            }
        }

        @Override
        public boolean validate() {
            return true;
        }

        @Override
        public Variable clone() {
            TimeVariable temp = new TimeVariable();
            temp.type = type;
            temp.name = (name == null) ? null : new String(name);
            temp.hint = (hint == null) ? null : new String(hint);
            temp.format = (format == null) ? null : new String(format);
            temp.date = (date != null) ? ((Date)date.clone()) : null;
            return temp;
        }

    }

    @Override
    public MessageTemplate clone() {
        MessageTemplate temp = new MessageTemplate();

        temp.id = this.id;
        temp.name = (this.name == null) ? null : new String(this.name);
        temp.template = (this.template == null) ? null : new String(this.template);

        if (this.variables == null) {
            temp.variables = null;
        } else {
            int len = this.variables.length;
            temp.variables = new Variable[len];
            for (int i = 0; i < len; ++i) {
                // Every entry must be non-null, since clone is called on each one.
                temp.variables[i] = this.variables[i].clone();
            }
        }

        return temp;
    }

}
