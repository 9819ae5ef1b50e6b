#!/bin/bash
# Compila y corre todas las pruebas: prepara la base padrones y el certificado del servicio ARBA
# de stubs/; las pruebas inician ellas mismas los servicios de stubs/.
set -e
cd "$(dirname "$0")/.."
bash scripts/base-padrones.sh
bash stubs/certificados-arba.sh
mvn -B test
