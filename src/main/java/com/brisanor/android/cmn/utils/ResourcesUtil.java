/*
 * Finds app resources by name instead of by R constant, using a Type enum that maps to the type
 * strings getIdentifier expects. getResource calls getResId and turns the id it finds into the
 * matching value. A reflection helper reads declare-styleable arrays from a package's R class.
 */
package com.brisanor.android.cmn.utils;

import android.content.Context;
import android.content.res.Resources;

import java.lang.reflect.Field;

public class ResourcesUtil
{
    public enum Type
    {
        DRAWABLE,
        COLOR,
        INTEGER,
        LAYOUT,
        ID,
        STYLE,
        DIMENSION,
        BOOLEAN,
        STRING;
        /**
         * Gives the type names used in resource folders and by getIdentifier, so DIMENSION maps to
         * dimen and BOOLEAN to bool rather than to their enum names.
         */
        @Override
        public String toString()
        {
            switch (this)
            {
                case DRAWABLE:
                    return "drawable";
                case COLOR:
                    return "color";
                case INTEGER:
                    return "integer";
                case LAYOUT:
                    return "layout";
                case ID:
                    return "id";
                case STYLE:
                    return "style";
                case DIMENSION:
                    return "dimen";
                case BOOLEAN:
                    return "bool";
                case STRING:
                    return "string";
                default:
                    return null;
            }
        }
    }

    public static Object getResource(Context context, String name, Type type)
    {
        Object val = null;
        if(context != null)
        {
            final Resources res = context.getResources();
            int id = getResId(context, name, type);
            // Ids are positive when found. A null context or a missing name gives 0, and the
            // result is then null.
            if(id > 0)
            {
                // ID and STYLE have no case here, so they yield null even when the id exists.
                // COLOR, INTEGER, DIMENSION and BOOLEAN come back boxed.
                switch (type)
                {
                    case DRAWABLE:
                        val = res.getDrawable(id);
                        break;
                    case COLOR:
                        val = res.getColor(id);
                        break;
                    case INTEGER:
                        val = res.getInteger(id);
                        break;
                    case LAYOUT:
                        val = res.getLayout(id);
                        break;
                    case DIMENSION:
                        // Dimensions are converted to whole pixels for the current display.
                        val = res.getDimensionPixelSize(id);
                        break;
                    case BOOLEAN:
                        val = res.getBoolean(id);
                        break;
                    case STRING:
                        val = res.getString(id);
                        break;
                    default:
                        val = null;
                }
            }
        }
        return val;
    }

    public static int getResId(Context context, String name, Type type)
    {
        if(context != null)
        {
            final Resources res = context.getResources();
            return res.getIdentifier(name,type.toString(),context.getPackageName());
        }
        return 0;
    }

    /** Looks up a declare-styleable int array in the package's R class by reflection */
    public static final int[] getResDeclareStyleableIntArray(String packageName, String name)
    {
        int[] result = null;
        try
        {
            // The nested R$styleable class of the given package holds each styleable as a static
            // int array field.
            Class styleableClass = Class.forName(packageName + ".R$styleable");
            for(Field f : styleableClass.getFields())
            {
                if(f.getName().equals(name))
                {
                    // The field is static, so no instance is passed. If no field matches or the
                    // class can't be loaded, null is returned.
                    result = (int[]) f.get(null);
                    break;
                }
            }
        }
        catch (Throwable e){e.printStackTrace();}
        return result;
    }
}
