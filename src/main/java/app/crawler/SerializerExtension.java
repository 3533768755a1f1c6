/*
 * Plugs into a Hessian SerializerFactory so that Text values are written and read through
 * Hessian's string value serializer and deserializer. For any other class it returns null, which
 * Hessian treats as not handled by this factory.
 */
package app.crawler;

import com.caucho.hessian.io.AbstractSerializerFactory;
import com.caucho.hessian.io.Deserializer;
import com.caucho.hessian.io.Serializer;
import com.caucho.hessian.io.StringValueDeserializer;
import com.caucho.hessian.io.StringValueSerializer;
import com.evsaro.common.datastore.Text;

/**
 * Hessian serializers of the program's own types: a Text travels as its string value.
 */
public class SerializerExtension extends AbstractSerializerFactory {
	@Override
	public Serializer getSerializer(@SuppressWarnings("rawtypes") Class cl) {
		return Text.class.equals(cl) ? StringValueSerializer.SER : null;
	}

	@Override
	public Deserializer getDeserializer(@SuppressWarnings("rawtypes") Class cl) {
		return Text.class.equals(cl) ? new StringValueDeserializer(cl) : null;
	}
}
