// Stand-in for the Nokia UI API's DirectUtils, which no registry serves: getDirectGraphics wraps
// a MIDP Graphics in a DirectGraphics that converts 4444 and 444 pixels to ARGB, applies the
// horizontal flip and counter-clockwise rotations, and draws them on the Graphics. MicroEmulator's
// drawRGB writes raw pixels, ignoring the clip and alpha, so they are drawn as an RGB Image instead.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics()
        {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format)
            {
                int rotation = manipulation & ~FLIP_HORIZONTAL;
                boolean turned = rotation == ROTATE_90 || rotation == ROTATE_270;
                int outWidth = turned ? height : width;
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++)
                {
                    for (int column = 0; column < width; column++)
                    {
                        int p = pixels[offset + row * scanlength + column];
                        int alpha = format == TYPE_USHORT_4444_ARGB && transparency ? (p >> 12 & 15) * 17 : 255;
                        int sx = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - column : column;
                        int dx = sx, dy = row;
                        if (rotation == ROTATE_90)
                        {
                            dx = row;
                            dy = width - 1 - sx;
                        }
                        else if (rotation == ROTATE_180)
                        {
                            dx = width - 1 - sx;
                            dy = height - 1 - row;
                        }
                        else if (rotation == ROTATE_270)
                        {
                            dx = height - 1 - row;
                            dy = sx;
                        }
                        argb[dy * outWidth + dx] = alpha << 24 | (p >> 8 & 15) * 0x110000 | (p >> 4 & 15) * 0x1100 | (p & 15) * 0x11;
                    }
                }
                draw(argb, outWidth, turned ? width : height, x, y);
            }

            // Fills the pixels whose centres lie inside the polygon (even-odd rule), blending the
            // colour by its alpha byte.
            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor)
            {
                int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
                for (int i = 0; i < nPoints; i++)
                {
                    left = Math.min(left, xPoints[xOffset + i]);
                    right = Math.max(right, xPoints[xOffset + i]);
                    top = Math.min(top, yPoints[yOffset + i]);
                    bottom = Math.max(bottom, yPoints[yOffset + i]);
                }
                int width = right - left + 1, height = bottom - top + 1;
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++)
                {
                    double py = top + row + 0.5;
                    for (int column = 0; column < width; column++)
                    {
                        double px = left + column + 0.5;
                        boolean inside = false;
                        for (int i = 0, j = nPoints - 1; i < nPoints; j = i++)
                        {
                            int xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
                            int xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
                            if ((yi > py) != (yj > py) && px < xi + (xj - xi) * (py - yi) / (yj - yi))
                            {
                                inside = !inside;
                            }
                        }
                        if (inside)
                        {
                            argb[row * width + column] = argbColor;
                        }
                    }
                }
                draw(argb, width, height, left, top);
            }

            private void draw(int[] argb, int width, int height, int x, int y)
            {
                g.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
            }

            // MIDP Graphics has no alpha for its drawing colour, so only the RGB part is kept.
            public void setARGBColor(int argbColor)
            {
                g.setColor(argbColor & 0xffffff);
            }
        };
    }
}
