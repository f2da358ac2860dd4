#!/bin/bash
# The API stand-in's TLS certificate, for every name in stubs/hosts, and a trust store holding it.
set -e
cd target
[ -f standin/trust.p12 ] && exit 0; mkdir -p standin
SAN=$(awk '!/^#/ && NF > 1 {printf "%sdns:%s", s, $2; s=","}' ../stubs/hosts)
keytool -genkeypair -alias api -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 -keystore standin/server.p12 -storepass standin -dname CN=api.service.example -ext SAN=$SAN
keytool -exportcert -alias api -keystore standin/server.p12 -storepass standin -file standin/api.crt
keytool -importcert -noprompt -alias api -file standin/api.crt -storetype PKCS12 -keystore standin/trust.p12 -storepass standin
