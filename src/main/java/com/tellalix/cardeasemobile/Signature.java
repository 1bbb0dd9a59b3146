package com.tellalix.cardeasemobile;

import net.iharder.Base64;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * Representation of a signature image.
 *
 */
public final class Signature implements Serializable
{
	private byte[] data;
	private int width;
	private int height;
	private SignatureFormatEnum format;
	private static final int MAX_DIMENSION = 150;
	private static final int MIN_DIMENSION = 25;
	private static final int BLANK_PIXEL = 0;
	private static final int INK_PIXEL = 1;
	private static final long serialVersionUID = -1926327885941089579L;

	/**
	 * Constructs a signature object with the given image data.
	 * 
	 * @param data
	 *            A byte[] containing the data of the image.
	 * @param width
	 *            The width of the image.
	 * @param height
	 *            The height of image.
	 * @param format
	 *            The format of the signature data.
	 * @throws SignatureException
	 */
	public Signature(byte[] data, int width, int height, SignatureFormatEnum format) throws SignatureException
	{
		this.data = data;
		this.width = width;
		this.height = height;
		this.format = format;

		// These inputs are rejected before the format is examined, so they report InvalidFormat
		// even when the format would be unsupported.
		if(this.data == null || this.data.length == 0 || this.width <= 0 || this.height <= 0 || format == null)
		{
			throw new SignatureException(CardEaseMobileErrorCode.SignatureErrorCode.ProvidedSignatureInvalidFormat);
		}

		switch(format)
		{
			case MONO:
				// MONO holds one byte per pixel in row-major order, so 200x160 needs exactly 32000
				// bytes.
				int imageSize = this.width * this.height;
				final int BYTE_SIZE = 1;

				// Size rule: an image is rejected when both sides are under 150 or either side is
				// under 25. So 149x149 fails, 150x30 passes and 300x20 fails.
				if(imageSize * BYTE_SIZE != this.data.length)
				{
					throw new SignatureException(CardEaseMobileErrorCode.SignatureErrorCode.ProvidedSignatureInvalidFormat);
				}
				else if((this.width < MAX_DIMENSION && this.height < MAX_DIMENSION)
					|| (this.width < MIN_DIMENSION || this.height < MIN_DIMENSION))
				{
					throw new SignatureException(CardEaseMobileErrorCode.SignatureErrorCode.ProvidedSignatureTooSmall);
				}

				// Sums the signed byte values. With pixels of 0 or 1, a sum of zero means there is
				// no ink at all.
				int valueBytes = 0;

				for(byte b : data)
				{
					valueBytes += b;
				}

				if(valueBytes == 0)
				{
					throw new SignatureException(CardEaseMobileErrorCode.SignatureErrorCode.ProvidedSignatureOnlyContainsWhiteSpace);
				}

				// the size is checked again when trimming changed a side, and a side still over 150
				// is rescaled even when there was nothing to trim
				if(trimBlankBorders() || this.width > MAX_DIMENSION || this.height > MAX_DIMENSION)
				{
					if((this.width < MAX_DIMENSION && this.height < MAX_DIMENSION)
						|| (this.width < MIN_DIMENSION || this.height < MIN_DIMENSION))
					{
						throw new SignatureException(CardEaseMobileErrorCode.SignatureErrorCode.CroppedSignatureTooSmall);
					}

					// Rescaling runs only when a side still exceeds 150, and
					// ResizedSignatureTooSmall is possible only if rescaling changed both sides.
					// For example, 600x90 becomes 150x22 (90*150/600 = 22.5, truncated) and fails.
					if((this.width > MAX_DIMENSION || this.height > MAX_DIMENSION) && rescaleSignature()
						&& (this.width < MIN_DIMENSION || this.height < MIN_DIMENSION))
					{
						throw new SignatureException(CardEaseMobileErrorCode.SignatureErrorCode.ResizedSignatureTooSmall);
					}
				}

				return;
			default:
				throw new SignatureException(CardEaseMobileErrorCode.SignatureErrorCode.ProvidedSignatureUnsupportedFormat);
		}
	}

	/**
	 * Removes blank rows and columns from the borders of the image.
	 * 
	 * @return true if the width or the height changed.
	 */
	private boolean trimBlankBorders()
	{
		// Trimming updates width, height and data in place. It returns true when either side
		// shrank, so trimming rows alone returns true.
		int previousWidth = this.width;
		int previousHeight = this.height;

		byte[][] matrix = toMatrix();

		// remove blank rows.
		matrix = removeBlankRows(matrix, 0, 1);
		// Computed after the top pass has already lowered height, so this is the index of the
		// current last row. The same holds for the right-hand column pass below.
		matrix = removeBlankRows(matrix, this.height - 1, 0);

		// remove blank columns.
		matrix = removeBlankColumns(matrix, 0, 1);
		matrix = removeBlankColumns(matrix, this.width - 1, 0);

		setDataFromMatrix(matrix);

		if(previousWidth == this.width && previousHeight == this.height)
		{
			return false;
		}

		return true;
	}

	private void setDataFromMatrix(byte[][] matrix)
	{
		data = new byte[this.height * this.width];

		int rows = matrix.length;
		// After trimming, columns equals the width field, so the flat index matches the one
		// toMatrix uses.
		int columns = matrix[0].length;

		for(int i = 0; i < rows; i++)
		{
			for(int j = 0; j < columns; j++)
			{
				data[i * columns + j] = matrix[i][j];
			}
		}
	}

	private byte[][] toMatrix()
	{
		byte[][] matrix = new byte[height][width];

		for(int i = 0; i < height; i++)
		{
			for(int j = 0; j < width; j++)
			{
				// Pixel (row i, column j) sits at i * width + j, so row 2 of a 200-wide image
				// starts at index 400.
				matrix[i][j] = data[i * width + j];
			}
		}

		return matrix;
	}

	/**
	 * Removes blank rows from the matrix.
	 * 
	 * @param original
	 *            The matrix to be manipulated.
	 * @param startRow
	 *            The row index to start at.
	 * @param direction
	 *            1 to remove rows from the top, 0 to remove rows from the bottom.
	 * @return The trimmed matrix.
	 */
	private byte[][] removeBlankRows(byte[][] original, int startRow, int direction)
	{
		byte[][] matrix = original;
		boolean isFirstRow = true;

		while(isFirstRow)
		{
			boolean rowHasInk = false;

			for(int i = 0; i < width && !rowHasInk; i++)
			{
				// Only bytes equal to INK_PIXEL (1) count as ink here, and any other value is
				// treated as blank.
				if(matrix[startRow][i] == INK_PIXEL)
				{
					rowHasInk = true;
				}
			}

			if(!rowHasInk)
			{
				// height drops before the buffer is built. Direction 1 shifts every row up to drop
				// the top row, and direction 0 drops the last row.
				height--;

				byte[][] buffer = new byte[height][width];

				for(int row = 0; row < height; row++)
				{
					buffer[row] = matrix[row + direction];
				}

				matrix = buffer;

				// When trimming from the bottom, the start index follows the shrinking height.
				// When trimming from the top, it stays at 0.
				if(startRow != 0)
				{
					startRow--;
				}
			}
			else
			{
				isFirstRow = false;
			}
		}

		return matrix;
	}

	/**
	 * Remove blank columns from the matrix.
	 * 
	 * @param original
	 *            The matrix to be manipulated.
	 * @param startColumn
	 *            The column index to start at.
	 * @param direction
	 *            1 to remove columns from the left, 0 to remove columns from the right.
	 * @return The trimmed matrix.
	 */
	private byte[][] removeBlankColumns(byte[][] original, int startColumn, int direction)
	{
		byte[][] matrix = original;
		boolean isFirstColumn = true;

		while(isFirstColumn)
		{
			boolean hasInk = false;

			for(int i = 0; i < height && !hasInk; i++)
			{
				if(matrix[i][startColumn] == INK_PIXEL)
				{
					hasInk = true;
				}
			}

			if(!hasInk)
			{
				// Each column is copied from column + direction, so 1 drops the leftmost column
				// and 0 drops the rightmost.
				width--;

				byte[][] buffer = new byte[height][width];

				for(int row = 0; row < height; row++)
				{
					for(int column = 0; column < width; column++)
					{
						buffer[row][column] = matrix[row][column + direction];
					}
				}

				matrix = buffer;

				if(startColumn != 0)
				{
					startColumn--;
				}
			}
			else
			{
				isFirstColumn = false;
			}
		}

		return matrix;
	}

	/**
	 * Rescales the image so that its longer side is MAX_DIMENSION pixels. The aspect ratio is preserved.
	 * 
	 * @return true if both the width and the height changed.
	 */
	private boolean rescaleSignature()
	{
		int previousWidth = this.width;
		int previousHeight = this.height;

		Bitmap isParamSigBitmap = toBitmap();

		Bitmap scaledBitmap = scaleBitmap(isParamSigBitmap);

		data = bitmapToData(scaledBitmap);

		this.width = scaledBitmap.getWidth();

		this.height = scaledBitmap.getHeight();

		if(previousWidth == this.width || previousHeight == this.height)
		{
			return false;
		}

		return true;
	}

	private byte[] bitmapToData(Bitmap bitmap)
	{
		final int bitmapWidth = bitmap.getWidth();
		final int bitmapHeight = bitmap.getHeight();
		byte[] newData = new byte[bitmapWidth * bitmapHeight];
		int arrayIndex = 0;

		for(int row = 0; row < bitmapHeight; row++)
		{
			for(int column = 0; column < bitmapWidth; column++)
			{
				int pixel = bitmap.getPixel(column, row);
				int redComponent = Color.red(pixel);
				int greenComponent = Color.green(pixel);
				int blueComponent = Color.blue(pixel);

				// A pixel counts as ink if any channel is 0. Filtered grey pixels with no zero
				// channel become blank, so scaling can thin strokes.
				if((redComponent == 0) || (greenComponent == 0) || (blueComponent == 0))
				{
					newData[arrayIndex] = 1;
				}
				else
				{
					newData[arrayIndex] = 0;
				}

				arrayIndex++;
			}
		}

		return newData;
	}

	private Bitmap scaleBitmap(Bitmap bitmap)
	{
		int dstWidth = MAX_DIMENSION;
		int dstHeight = MAX_DIMENSION;
		int currentHeight = bitmap.getHeight();
		int currentWidth = bitmap.getWidth();

		if(currentHeight > currentWidth)
		{
			// The longer side becomes 150 and the shorter side is scaled with integer division. So
			// 300x200 becomes 150x100, 400x101 gives 101*150/400 = 37, and equal sides give
			// 150x150.
			dstWidth = currentWidth * MAX_DIMENSION / currentHeight;
		}
		else if(currentHeight < currentWidth)
		{
			dstHeight = currentHeight * MAX_DIMENSION / currentWidth;
		}

		return Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
	}

	private Bitmap toBitmap()
	{
		final Bitmap.Config conf = Bitmap.Config.ARGB_8888;
		int index = 0;
		Bitmap bitmap = Bitmap.createBitmap(width, height, conf);

		for(int i = 0; i < height; i++)
		{
			for(int j = 0; j < width; j++)
			{
				// Any non-zero byte is drawn black, whereas trimming looks only for the value 1.
				if(data[index] == BLANK_PIXEL)
				{
					bitmap.setPixel(j, i, Color.WHITE);
				}
				else
				{
					bitmap.setPixel(j, i, Color.BLACK);
				}

				index++;
			}
		}

		return bitmap;
	}

	/**
	 * Returns a byte[] containing the data of the image in the specified format.
	 * 
	 * @return a byte[] containing the data of the image in the specified format.
	 */
	public byte[] getData()
	{
		return data;
	}

	/**
	 * Returns the width of the image.
	 * 
	 * @return the width of the image in the specified format.
	 */
	public int getWidth()
	{
		return width;
	}

	/**
	 * Returns the height of the image.
	 * 
	 * @return the height of the image.
	 */
	public int getHeight()
	{
		return height;
	}

	/**
	 * Returns the format of the image.
	 * 
	 * @return A SignatureFormatEnum object containing the format details of the image.
	 */
	public SignatureFormatEnum getFormat()
	{
		return format;
	}

	/**
	 * Encodes the signature image as a PNG in Base 64
	 * 
	 * @return A string that is Base 64 encoded.
	 */
	String toBase64Png()
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Base64.OutputStream ous = new Base64.OutputStream(bos);
		Bitmap isParamSigBitmap = null;

		// Only MONO yields a bitmap. For any other format nothing is written and the result is an
		// empty string.
		switch(format)
		{
			case MONO:
				isParamSigBitmap = toBitmap();
				break;
		}

		if(isParamSigBitmap != null)
		{
			// PNG is lossless, so Bitmap.compress ignores the quality value 0.
			isParamSigBitmap.compress(Bitmap.CompressFormat.PNG, 0, ous);
		}

		try
		{
			// ByteArrayOutputStream.close has no effect, so closing bos first is harmless.
			// toString must come after ous.close so anything ous still buffers reaches bos.
			bos.close();
			ous.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}

		return bos.toString();
	}
}
