#!/bin/bash
# For the ARBA stand-in (stubs/ServicioArba.java): makes its self-signed certificate for
# dfe.arba.gov.ar (stubs/arba.p12) and the trust store that PadronARBA loads from
# PATHCERTIFICADOSDIGITALES with the password it names. On Linux that Windows path is one file
# name, made in the folder given (default: the project's root, where the tests run).
set -e
destino="$(realpath "${1:-$(dirname "$0")/..}")"
cd "$(dirname "$0")/.."
if [ ! -f stubs/arba.p12 ]; then
	keytool -genkeypair -alias arba -keyalg RSA -keysize 2048 -validity 3650 -dname CN=dfe.arba.gov.ar \
		-ext SAN=dns:dfe.arba.gov.ar -storetype PKCS12 -keystore stubs/arba.p12 -storepass servicioarba
fi
keytool -exportcert -alias arba -keystore stubs/arba.p12 -storepass servicioarba -file stubs/arba.cer
rm -f "$destino/C:\\ConfigFEArg\\certificados\\padronarba.jks"
keytool -importcert -noprompt -alias arba -file stubs/arba.cer \
	-keystore "$destino/C:\\ConfigFEArg\\certificados\\padronarba.jks" -storepass KEYSTORE_PASSWORD
echo "Certificado del servicio ARBA listo"
