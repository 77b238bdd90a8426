package bk2010.sound;

import bk2010.hardware.Timed;

import java.util.Arrays;

/**
 * Создаёт эмуляцию бипера компьютера: переводит изменения
 * звукового бита во времени машины в поток 8-битных отсчётов.
 */
public final class SoundRenderer {
	private StreamOutput so;
	private Timed ts;

	private float cps;

// циклический буфер отсчётов
	private static final int BUF_SIZE = 16384, BUF_MASK = BUF_SIZE - 1;
	/**
	 * BUF_SIZE is a power of two, so masking with BUF_MASK wraps indexes.
	 */
	private byte[] buf = new byte[BUF_SIZE];
	private int head = 0, tail = 0; // заполнен от tail до head
// такт последнего обновления и накопление неполного отсчёта
	private long lastUpdate;
	private float subSampleOffset = 0;
	/**
	 * Levels sit around 128, matching the unsigned 8-bit output format.
	 */
	private static final float SND_ON = +16 + 128;
	private static final float SND_OFF = -16 + 128;

	private float acc = 0, val = SND_OFF;

	/**
	 * Инициализация рендерера.
	 * 
	 * @param so вывод от рендерера.
	 * @param ts счётчик тактов машины.
	 * @param cyclesPerSample сколько тактов {@code ts}
	 *   приходится на один отсчёт вывода.
	 */
	public SoundRenderer(StreamOutput so, Timed ts, float cyclesPerSample) {
		this.so = so;
		this.ts = ts;
		this.cps = cyclesPerSample;

		Arrays.fill(buf, (byte)128);
		lastUpdate = ts.getCycles();
	}

	/**
	 * Доводит буфер отсчётов до текущего такта машины.
	 * Значение неполного отсчёта усредняется в аккумуляторе
	 * и дописывается, когда отсчёт набирается целиком.
	 */
	public void catchUp() {
		long cycles = ts.getCycles();

		float step = cycles - lastUpdate;
		float rem = cps - subSampleOffset;

		if (step < rem) {
			acc += val*step;
			subSampleOffset += step;
			lastUpdate = cycles;
			return;
		}

		acc += val*rem;
		// Writes the time-weighted average. For cps = 10, four cycles at 112 and six at 144 give
		// (448 + 864) / 10 = 131.
		buf[head] = (byte)(acc/cps); head = (head + 1) & BUF_MASK;
		step -= rem;
		subSampleOffset = .0f; acc = .0f;
		
		for (; step >= cps; step -= cps) {
			buf[head] = (byte)val; head = (head + 1) & BUF_MASK;
		}

		acc = step*val;
		subSampleOffset = step;
		lastUpdate = cycles;
	}

	public void updateBit(int maskedVal) {
		// Elapsed cycles must be counted at the old level before val changes.
		catchUp();
		val = (maskedVal == 0) ? SND_OFF : SND_ON;
	}

	public void push() {
		catchUp();
		
		if (head == tail) return;
		// When head has wrapped below tail, the data goes out in two pieces.
		if (head < tail) {
			so.pushSamples(buf, tail, BUF_SIZE - tail);
			if (head > 0)
				so.pushSamples(buf, 0, head);
		} else
			so.pushSamples(buf, tail, head - tail);
		
		tail = head;
	}
}
