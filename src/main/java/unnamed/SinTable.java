/*
 * Computes integer sine and cosine for whole degrees from a 91-entry quarter-wave table and uses
 * them to draw a rotating figure: a six-chord star and a diamond needle around a centre point.
 * Each product of a table value and a length is shifted right by 14 to give pixels. drawSpinner is
 * the only public method; sin and cos fold any angle into the 0 to 90 index range by quadrant.
 */
package unnamed;

import com.se.base.Painter;

/**
 * 转盘
 */
public final class SinTable
{
    /**
     * Indexed by degree from 0 to 90; sin and cos never read past index 90.
     */
    private static short[] sineTable = new short[] {
            0,
            286,
            571,
            858,
            1143,
            1428,
            1712,
            1997,
            2280,
            2562,
            2844,
            3126,
            3406,
            3684,
            3963,
            4240,
            4515,
            4790,
            5062,
            5332,
            5603,
            5872,
            6137,
            6401,
            6663,
            6923,
            7182,
            7438,
            7692,
            7942,
            8192,
            8437,
            8681,
            8922,
            9161,
            9397,
            9630,
            9859,
            10085,
            10310,
            10531,
            10749,
            10962,
            11173,
            11381,
            11585,
            11785,
            11983,
            12174,
            12365,
            12550,
            12732,
            12910,
            13084,
            13254,
            13421,
            13582,
            13741,
            13893,
            14044,
            14188,
            14329,
            14465,
            14598,
            14725,
            14848,
            14966,
            15081,
            15191,
            15296,
            15396,
            15491,
            15582,
            15668,
            15748,
            15825,
            15897,
            15964,
            16025,
            16082,
            16134,
            16182,
            16223,
            16261,
            16293,
            16321,
            16344,
            16361,
            16374,
            16380,
            16384
        };

    /**
     * Returns second only when first is larger; equal inputs return first.
     */
    private static int min(int first, int second)
    {
        if(first > second)
        {
            return second;
        }
        else
        {
            return first;
        }
    }

    /**
     * Angles above 360 are reduced modulo 360, and negative ones are mapped into 1 to 360, so -30
     * becomes 330. The quadrant then picks the index and sign: sin(200) returns -sineTable[20].
     */
    private static short sin(int angle)
    {
        if(angle > 360)
        {
            angle %= 360;
        }
        else if(angle < 0)
        {
            angle = 360 - -angle % 360;
        }

        if(angle < 180)
        {
            if(angle < 90)
            {
                return sineTable[angle];
            }
            else
            {
                return sineTable[180 - angle];
            }
        }
        else if(angle < 270)
        {
            return (short) (-sineTable[angle - 180]);
        }
        else
        {
            return (short) (-sineTable[360 - angle]);
        }
    }

    /**
     * Folds angles the same way as sin, but reads the table a quarter turn apart: cos(100) returns
     * -sineTable[10], and cos(300) returns sineTable[30].
     */
    private static short cos(int angle)
    {
        if(angle > 360)
        {
            angle %= 360;
        }
        else if(angle < 0)
        {
            angle = 360 - -angle % 360;
        }

        if(angle < 180)
        {
            if(angle < 90)
            {
                return sineTable[90 - angle];
            }
            else
            {
                return (short) (-sineTable[angle - 90]);
            }
        }
        else if(angle < 270)
        {
            return (short) (-sineTable[270 - angle]);
        }
        else
        {
            return sineTable[angle - 270];
        }
    }

    public static final void drawSpinner(Painter painter, int x, int y, int width, int height, int angle, int unused, int red, int green)
    {
        int centerX = width + x >> 1;
        int centerY = height + y >> 1;
        int radius = min(width, height) >> 1;
        painter.setRgb(red, green, 0);
        radius -= 5;
        // Example with a 100 by 100 area: the radius of 50 becomes 45, and offset is 45·2844 >> 14
        // = 7.
        int offset = radius * sin(10) >> 14;
        // The spokes reach the radius.
        int spokeLength = radius;
        byte startAngle = 10;
        // The star turns by -angle degrees while the needle turns by 2·angle, so they rotate in
        // opposite directions, the needle twice as fast.
        int spokeAngle = -angle + startAngle;

        // Draws thirty chords, each joining two circle points 120° apart, with the start angle
        // moving 60° per chord. The angles repeat every six chords, so each of the six chords is
        // drawn at lengths spokeLength down to spokeLength - 4. This gives five-pixel-thick lines
        // forming two overlapping triangles.
        for(int arm = 0; arm < 6; ++arm)
        {
            for(int i = 0; i < 5; ++i)
            {
                painter.drawLine(centerX + ((spokeLength - i) * cos(spokeAngle) >> 14),
                    centerY + ((spokeLength - i) * sin(spokeAngle) >> 14),
                    centerX + ((spokeLength - i) * cos(spokeAngle + 120) >> 14),
                    centerY + ((spokeLength - i) * sin(spokeAngle + 120) >> 14));
                spokeAngle += 60;
            }
        }

        // Continuing the 100 by 100 example: spokeLength becomes 45 - 2 = 43, and needleLength
        // becomes 43 - 22 = 21.
        spokeLength = spokeLength - (offset - 5);
        int needleLength = spokeLength - (offset + 15);
        // the needle is a diamond: short points along the angle, long points at right angles to it
        int pointAx = centerX + ((4 - 1) * cos(angle << 1) >> 14);
        int pointAy = centerY + ((4 - 1) * sin(angle << 1) >> 14);
        int pointBx = centerX + ((needleLength) * cos((angle << 1) + 90) >> 14);
        int pointBy = centerY + ((needleLength) * sin((angle << 1) + 90) >> 14);
        int pointCx = centerX + ((4 - 1) * cos((angle << 1) + 180) >> 14);
        int pointCy = centerY + ((4 - 1) * sin((angle << 1) + 180) >> 14);
        int pointDx = centerX + ((needleLength) * cos((angle << 1) + 270) >> 14);
        int pointDy = centerY + ((needleLength) * sin((angle << 1) + 270) >> 14);
        // Joins each long point to both short points, closing the diamond outline.
        painter.drawLine(pointBx, pointBy, pointAx, pointAy);
        painter.drawLine(pointBx, pointBy, pointCx, pointCy);
        painter.drawLine(pointDx, pointDy, pointAx, pointAy);
        painter.drawLine(pointDx, pointDy, pointCx, pointCy);
    }
}
