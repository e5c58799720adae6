/*
 * Plays an audio file from the file object input and passes any other connected inputs through
 * unchanged. doWork decodes the stream into a Clip, starts playback and returns without waiting,
 * and a line listener closes the clip once it stops.
 */
package com.elnoza.operator.series.audio;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.process.ports.OneToOneExtender;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.nio.file.FileObject;
import com.rapidminer.operator.ports.InputPort;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

public class PlayAudioOperator extends LicensedOperator {

	private InputPort fileObjectInputPort = getInputPorts().createPort("file object", FileObject.class);
	private OneToOneExtender throughPorts = new OneToOneExtender("through", getInputPorts(), getOutputPorts());

	public PlayAudioOperator(OperatorDescription description) {
		super(description);
		getTransformer().addRule(throughPorts.makePassThroughRule());
		throughPorts.start();
	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		// AudioSystem.getAudioInputStream needs a stream that supports mark and reset to detect
		// the format, which the buffered wrapper provides.
		try (InputStream inputStream = fileObjectInputPort.getData(FileObject.class).openStream();
				AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(new BufferedInputStream(inputStream))) {
			Clip clip = AudioSystem.getClip();
			// The streams are closed when this block ends, so the clip must be opened before then.
			clip.open(audioInputStream);
			clip.addLineListener(new LineListener() {

				@Override
				public void update(LineEvent event) {
					// Closing on STOP frees the audio line after playback, which goes on after
					// doWork has returned.
					if (event.getType() == LineEvent.Type.STOP) {
						clip.close();
					}
				}
			});
			clip.start();
		} catch (IOException e) {
			throw new OperatorException("io_error_while_playing", e);
		} catch (UnsupportedAudioFileException e) {
			throw new UserError(this, e, "unsupported_audio_format");
		} catch (LineUnavailableException | IllegalArgumentException e) {
			// AudioSystem.getClip throws IllegalArgumentException when no installed mixer supports
			// a clip.
			throw new UserError(this, e, "no_audio_device_available");
		}
		// Runs once playback has started, not when it ends.
		throughPorts.passDataThrough();
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}

}
