#!/bin/sh
# Stand-in for the smart card: a SoftHSM2 token (user PIN 1234, SO PIN 12345678) holding an RSA 2048
# key with a self-signed certificate (also written to DIR/card.pem).
# Usage: stubs/card/make-card.sh DIR; prints the SOFTHSM2_CONF to export.
set -e
dir=$(realpath -m "$1")
lib=${PKCS11_LIBRARY:-/usr/lib/softhsm/libsofthsm2.so}
rm -rf "$dir" && mkdir -p "$dir/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir" > "$dir/softhsm2.conf"
export SOFTHSM2_CONF="$dir/softhsm2.conf"
softhsm2-util --init-token --free --label NFI --pin 1234 --so-pin 12345678 >&2
printf 'name=NFICard\nlibrary=%s\nslotListIndex=0\n' "$lib" > "$dir/pkcs11.cfg"
keytool -genkeypair -alias nfi -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -dname "CN=NFI Corporate Test, O=NFI" -validity 3650 \
	-keystore NONE -storetype PKCS11 -providerClass sun.security.pkcs11.SunPKCS11 -providerArg "$dir/pkcs11.cfg" -storepass 1234 >&2
keytool -exportcert -rfc -alias nfi -file "$dir/card.pem" -keystore NONE -storetype PKCS11 -providerClass sun.security.pkcs11.SunPKCS11 \
	-providerArg "$dir/pkcs11.cfg" -storepass 1234 >&2
echo "$SOFTHSM2_CONF"
