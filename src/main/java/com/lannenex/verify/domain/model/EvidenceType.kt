/*
 * Tags a verification result's evidence; a verified MOCK result counts as signature-valid.
 */
package com.lannenex.verify.domain.model

enum class EvidenceType { MOCK, EID_CRYPTO }
